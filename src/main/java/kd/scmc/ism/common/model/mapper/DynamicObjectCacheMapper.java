/*
 * Caches data objects per entity and primary key, loaded through
 * BusinessDataServiceHelper.loadFromCache. Both load and get share the nested map, and a key once
 * attempted is never queried again, even when nothing was found.
 */
package kd.scmc.ism.common.model.mapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.utils.CommonUtils;

/**
 * 按实体和主键缓存的数据对象（基础资料等）
 * <pre>
 * 查询不到的主键缓存为 null，不再重复查询
 * </pre>
 */
public class DynamicObjectCacheMapper {

	/**
	 * 实体 -> (主键 -> 数据对象)
	 */
	private Map<String, Map<Object, DynamicObject>> map = new HashMap<>(16);

	/**
	 * 预加载，null 和已加载的主键跳过，其余一次查询
	 *
	 * @param entity 实体
	 * @param ids 主键
	 */
	public void load(String entity, Collection<?> ids) {
		// mapGetMapValue returns the inner map for the entity. The code writes into it afterwards,
		// so it relies on that inner map being kept in the outer map.
		Map<Object, DynamicObject> loaded = CommonUtils.mapGetMapValue(map, entity);
		Set<Object> needLoad = new HashSet<>(ids.size());
		for (Object id : ids) {
			if (id != null && !loaded.containsKey(id)) {
				needLoad.add(id);
			}
		}
		if (needLoad.isEmpty()) {
			return;
		}
		// One call loads every missing key for the entity.
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(needLoad.toArray(), entity);
		for (Object id : needLoad) {
			// Every requested key is recorded, with null for misses or when the whole result is
			// null, so a second load or get for it skips the query.
			loaded.put(id, objs == null ? null : objs.get(id));
		}
	}

	/**
	 * 获取数据对象，未加载时先按该主键查询
	 *
	 * @param entity 实体
	 * @param id 主键
	 * @return 数据对象，不存在时返回 null
	 */
	public DynamicObject get(String entity, Object id) {
		if (id == null) {
			return null;
		}
		Map<Object, DynamicObject> loaded = CommonUtils.mapGetMapValue(map, entity);
		// get reuses load for a single key and then reads from the same inner map, so both paths
		// share one cache.
		if (!loaded.containsKey(id)) {
			load(entity, Collections.singleton(id));
		}
		return loaded.get(id);
	}
}
