/*
 * Resolves the master-data ID of a basedata record, so records shared across organizations compare
 * by one ID. An entity counts as controlled when its metadata has a masterid property, and that
 * answer is cached per instance. getMasterId reads masterid from the object first, then falls back
 * to a cached single-row query, and finally to the record's own ID. Both caches live as long as
 * the instance and are plain HashMaps with no locking.
 */
package kd.scmc.ism.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料管控信息检查
 * <p>
 * 受管控策略控制的基础资料（带主数据ID masterid）在各组织间按主数据共享，匹配时以主数据ID比较
 * </p>
 */
public class CtrlInfoChecker {

	private static final String MASTER_ID = "masterid";

	/**
	 * 实体 - 是否受管控策略控制
	 */
	private final Map<String, Boolean> ctrlStrategyInfos = new HashMap<>(16);

	/**
	 * 实体 - 基础资料ID - 主数据ID
	 */
	private final Map<String, Map<Long, Long>> masterIds = new HashMap<>(16);

	/**
	 * 基础资料是否受管控策略控制
	 * 
	 * @param entity 基础资料实体标识
	 * @return 是否受控
	 */
	public boolean isOnCtrlStrategy(String entity) {
		if (entity == null) {
			return false;
		}
		Boolean onCtrl = ctrlStrategyInfos.get(entity);
		if (onCtrl == null) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
			// An entity with no metadata type is cached as false, so later calls for that name
			// skip the metadata lookup.
			onCtrl = entityType != null && entityType.findProperty(MASTER_ID) != null;
			ctrlStrategyInfos.put(entity, onCtrl);
		}
		return onCtrl;
	}

	/**
	 * 基础资料的主数据ID；不受管控或没有主数据ID时取基础资料ID
	 * 
	 * @param obj 基础资料
	 * @return 主数据ID，基础资料为空时返回0
	 */
	public long getMasterId(DynamicObject obj) {
		if (obj == null) {
			return 0L;
		}
		long id = toId(obj.getPkValue());
		IDataEntityType dataEntityType = obj.getDataEntityType();
		String entity = dataEntityType == null ? null : dataEntityType.getName();
		if (id == 0L || !isOnCtrlStrategy(entity)) {
			return id;
		}
		// When the loaded object's masterid is empty or 0, the value is queried from the database
		// instead.
		long masterId = toId(obj.get(MASTER_ID));
		if (masterId == 0L) {
			masterId = queryMasterId(entity, id);
		}
		// Zero means no master ID was found, so the record's own ID is returned; e.g. a record
		// with ID 5 and no masterid gives 5.
		return masterId == 0L ? id : masterId;
	}

	private long queryMasterId(String entity, long id) {
		Map<Long, Long> entityMasterIds = masterIds.get(entity);
		if (entityMasterIds == null) {
			entityMasterIds = new HashMap<>(16);
			masterIds.put(entity, entityMasterIds);
		}
		Long masterId = entityMasterIds.get(id);
		if (masterId == null) {
			DynamicObject row = QueryServiceHelper.queryOne(entity, "id," + MASTER_ID,
					new QFilter("id", "=", id).toArray());
			// A missing row is cached as 0, so the same ID is not queried again by this instance.
			masterId = row == null ? 0L : toId(row.get(MASTER_ID));
			entityMasterIds.put(id, masterId);
		}
		return masterId;
	}

	private static long toId(Object value) {
		// When SettleBillQueryHelper.toLong gives null the result is 0, which the callers treat as
		// no ID.
		Long id = SettleBillQueryHelper.toLong(value);
		return id == null ? 0L : id;
	}
}
