/*
 * Caches, per base-data entity, a mapping from record id to masterid, filled in batches by
 * QueryServiceHelper. preLoad only queues ids, and these are added to the next query made for that
 * entity. loadCollection queries just the ids not yet cached, and get answers a single id,
 * querying on a cache miss. Ids with no row or with a null masterid are cached as 0L. When a
 * CtrlInfoChecker is set and reports that the entity has no control strategy, get returns the id
 * itself and makes no query.
 */
package kd.scmc.ism.common.model.mapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.common.utils.CommonUtils;

/**
 * 基础资料ID到主数据ID（masterid）的缓存
 * <pre>
 * 未查到主数据ID时以0代替
 * </pre>
 *
 */
public class BDMasterIdMapper {

    /**
     * Entity name to a map of record id to masterid, holding 0L for ids that were not found.
     */
    private Map<String, Map<Object, Object>> map = new HashMap<String, Map<Object, Object>>(16);

    /**
     * Ids waiting to be added to the next query for their entity; handle clears them once used.
     */
    private Map<String, Set<Object>> preLoadIds = new HashMap<>(16);

    private CtrlInfoChecker checker;

    public static BDMasterIdMapper build(CtrlInfoChecker checker) {
        BDMasterIdMapper cacheMapper = new BDMasterIdMapper();
        cacheMapper.checker = checker;
        return cacheMapper;
    }

    private BDMasterIdMapper() {
    }

    /**
     * Issues no query; the ids are only queued for the entity's next handle call.
     */
    public void preLoad(String entity, Collection<Object> objects) {
        CommonUtils.mapGetSetValue(preLoadIds, entity).addAll(objects);
    }

    /**
     * Bulk load that skips null and already cached ids; it does not consult the checker.
     */
    public void loadCollection(String entity, Collection<Object> objects) {
        // 在后续加载前，对数据进行预处理，ID为空、已经存在的不加载
        Set<Object> needQueryKey = new HashSet<>(objects.size());
        Map<Object, Object> loaded = map.get(entity);

        for (Iterator<Object> iterator = objects.iterator(); iterator.hasNext();) {
            Object obj = iterator.next();
            if (obj != null && (loaded == null || !loaded.containsKey(obj))) {
                needQueryKey.add(obj);
            }
        }

        // 加载数据
        if (needQueryKey.size() != 0) {
            handle(entity, needQueryKey);
        }
    }

    /**
     * One query covers the requested ids plus any queued ones. Example: queued {5,6} and request
     * {7} query 5, 6 and 7 together; if 7 has no row it is cached as 0L.
     */
    private Map<Object, Object> handle(String entity, Collection<Object> objects) {

        Set<Object> ids = new HashSet<>(objects);
        Set<Object> preIds = preLoadIds.get(entity);
        if (preIds != null) {
            ids.addAll(preIds);
            preIds.clear();
        }

        DynamicObjectCollection querieds =
            QueryServiceHelper.query(entity, "id,masterid", new QFilter("id", "in", ids).toArray());
        Map<Object, Object> queryObjectMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : querieds) {
            Object id = dynamicObject.get("id");
            Object masterId = dynamicObject.get("masterid");
            queryObjectMap.put(id, masterId);
        }

        // Built from ids rather than query rows, so every requested id gets an entry, 0L when
        // missing.
        Map<Object, Object> objectMap = new HashMap<Object, Object>(ids.size());
        for (Object loadId : ids) {
            Object masterId = queryObjectMap.get(loadId);
            // 使用0替换NULL
            if (masterId == null) {
                masterId = 0L;
            }
            objectMap.put(loadId, masterId);
        }
        put(entity, objectMap);
        return objectMap;
    }

    /**
     * Merges into the entity's existing map so that earlier lookups stay cached.
     */
    private void put(String entity, Map<Object, Object> objectMap) {
        Map<Object, Object> objMap = map.get(entity);
        if (objMap == null) {
            map.put(entity, objectMap);
        } else {
            objMap.putAll(objectMap);
        }
    }

    /**
     * 根据实体和ID，获取主数据字段
     *
     * @param entity
     *            基础资料实体
     * @param obj
     *            基础资料ID
     * @return 主数据ID
     */
    public Object get(String entity, Object obj) {
        // Null gives null, and id 0L gives 0L without any query or checker call.
        if (obj == null) {
            return null;
        }
        if (obj instanceof Long) {
            if (((Long)obj).compareTo(0L) == 0) {
                return 0L;
            }
        }

        if (checker != null && !checker.isOnCtrlStrategy(entity)) {
            return obj;
        }

        Map<Object, Object> objMap = map.get(entity);
        Object targetObj = objMap != null ? objMap.get(obj) : null;
        // Misses are cached as 0L rather than null, so null here means the id was never loaded and
        // one query is made for it.
        if (targetObj == null) {
            Map<Object, Object> handle = handle(entity, Collections.singleton(obj));
            if (!handle.isEmpty()) {
                targetObj = handle.get(obj);
            }
        }
        return targetObj;
    }
}
