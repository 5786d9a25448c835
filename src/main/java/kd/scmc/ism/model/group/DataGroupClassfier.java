/*
 * Answers whether a master data record belongs to any of a set of groups, counting every group
 * above its own. isInGroup maps the model field to its basedata entity through ism_billmapcfg
 * metadata, fetches the record's group detail rows, and walks each group's parent chain.
 * Field-to-entity, record-to-groups and group-to-parent lookups fill per-instance maps lazily and
 * are never cleared, so one instance keeps the data as first read. Ids from collectors added
 * before a lookup are queried together with the first uncached record of that entity.
 */
package kd.scmc.ism.model.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.model.group.expr.GroupMatchCondtionExpression;
import kd.scmc.ism.model.group.rel.collect.IGroupDataCollector;

/**
 * 数据分组分类器：给出主数据（如物料）所属的分组（如物料分组），含上级分组
 * <p>
 * 主数据的分组取自分组明细（如 bd_materialgroupdetail：material、group、standard），
 * 上级分组取自分组实体（如 bd_materialgroup）的 parent。
 * 收集器收集到的主数据在第一次判断时一次加载
 */
public class DataGroupClassfier {

	/**
	 * Caps the parent walk at 64 steps, so a parent chain that loops back on itself cannot run
	 * forever.
	 */
	private static final int MAX_GROUP_LEVEL = 64;

	/**
	 * Read only when a record's group rows are first queried, to widen that one query.
	 */
	private final List<IGroupDataCollector> collectors = new ArrayList<>(4);

	/**
	 * key 模型字段 value 基础资料实体
	 */
	private final Map<String, String> modelKeyEntities = new HashMap<>(16);

	/**
	 * key 基础资料实体 value（key 主数据ID value 所属分组，每项为 {分组ID, 分组标准ID}）
	 */
	private final Map<String, Map<Long, List<long[]>>> dataGroups = new HashMap<>(16);

	/**
	 * key 分组实体 value（key 分组ID value 上级分组ID）
	 */
	private final Map<String, Map<Long, Long>> groupParents = new HashMap<>(16);

	public static DataGroupClassfier create() {
		return new DataGroupClassfier();
	}

	private DataGroupClassfier() {
	}

	/**
	 * 加入收集的数据，数据在判断分组时加载
	 */
	public void loadCollectData(IGroupDataCollector collector) {
		if (collector != null) {
			collectors.add(collector);
		}
	}

	/**
	 * 主数据是否属于给定分组之一
	 * 
	 * @param modelKey
	 *            结算模型（ism_billmapcfg）上的基础资料字段
	 * @param dataId
	 *            主数据ID
	 * @param groupIds
	 *            分组ID
	 * @param standardId
	 *            分组标准ID，0 表示不限分组标准
	 * @return 是否属于
	 */
	public boolean isInGroup(String modelKey, Long dataId, Collection<Long> groupIds, long standardId) {
		// An unknown field or a field that is not basedata maps to null, and the answer is false
		// without any query.
		String dataEntity = getDataEntity(modelKey);
		if (dataEntity == null || dataId == null || groupIds == null || groupIds.isEmpty()) {
			return false;
		}
		List<long[]> groups = getDataGroups(dataEntity, dataId);
		String groupEntity = GroupMatchCondtionExpression.getGroupEntity(dataEntity);
		for (long[] group : groups) {
			// A standardId of 0 accepts rows of every standard; otherwise, for example, standard 5
			// skips a row {10, 7}.
			if (standardId != 0L && group[1] != standardId) {
				continue;
			}
			// The data's own group and every parent group above it count.
			Long groupId = group[0];
			// Walks upward from the row's own group. For example, own group 30 with parent 20 and
			// parent 10 tests 30, then 20, then 10, and stops when the next parent read is 0.
			for (int level = 0; groupId != null && groupId.longValue() != 0L && level < MAX_GROUP_LEVEL; level++) {
				if (groupIds.contains(groupId)) {
					return true;
				}
				groupId = getParent(groupEntity, groupId);
			}
		}
		return false;
	}

	private String getDataEntity(String modelKey) {
		// A null entity is cached as well, so a field that is not basedata is looked up in the
		// metadata only once.
		if (!modelKeyEntities.containsKey(modelKey)) {
			MainEntityType modelEntity = EntityMetadataCache.getDataEntityType("ism_billmapcfg");
			IDataEntityProperty property = modelEntity.findProperty(modelKey);
			String entity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
			modelKeyEntities.put(modelKey, entity);
		}
		return modelKeyEntities.get(modelKey);
	}

	private List<long[]> getDataGroups(String dataEntity, Long dataId) {
		Map<Long, List<long[]>> groups = dataGroups.get(dataEntity);
		if (groups == null) {
			groups = new HashMap<>(64);
			dataGroups.put(dataEntity, groups);
		}
		// An id that is already present, even with an empty list, is not queried again.
		if (!groups.containsKey(dataId)) {
			loadDataGroups(dataEntity, dataId, groups);
		}
		List<long[]> result = groups.get(dataId);
		// Returns a fresh empty list when nothing is stored, so the caller can iterate without a
		// null check.
		return result == null ? new ArrayList<long[]>(0) : result;
	}

	/**
	 * 一次加载收集到的、尚未加载的全部主数据的分组明细
	 */
	private void loadDataGroups(String dataEntity, Long dataId, Map<Long, List<long[]>> groups) {
		Set<Long> ids = new HashSet<>(16);
		// The requested id is always included; the collector ids ride along so that later lookups
		// hit the cache.
		ids.add(dataId);
		for (IGroupDataCollector collector : collectors) {
			Set<Long> collected = collector.getDataIds(dataEntity);
			if (collected != null) {
				ids.addAll(collected);
			}
		}
		// Drops ids that are already cached, so their rows are not appended a second time.
		ids.removeAll(groups.keySet());
		// Every queried id gets an empty list first, so an id without detail rows is cached as
		// having no group.
		for (Long id : ids) {
			groups.put(id, new ArrayList<long[]>(2));
		}
		// The detail field is the entity code without its bd_ prefix; for example, bd_material
		// queries bd_materialgroupdetail on field material.
		String dataField = dataEntity.startsWith("bd_") ? dataEntity.substring(3) : dataEntity;
		DynamicObjectCollection details = QueryServiceHelper.query(dataEntity + "groupdetail",
				dataField + ",group,standard", new QFilter(dataField, "in", ids).toArray());
		for (DynamicObject detail : details) {
			List<long[]> dataGroup = groups.get(detail.getLong(dataField));
			if (dataGroup != null) {
				dataGroup.add(new long[] { detail.getLong("group"), detail.getLong("standard") });
			}
		}
	}

	private Long getParent(String groupEntity, Long groupId) {
		Map<Long, Long> parents = groupParents.get(groupEntity);
		if (parents == null) {
			parents = new HashMap<>(64);
			groupParents.put(groupEntity, parents);
		}
		if (!parents.containsKey(groupId)) {
			// Stores 0 before querying, so a group id that returns no row reads as parent 0, ends
			// the walk, and is not queried again.
			parents.put(groupId, 0L);
			DynamicObjectCollection groups = QueryServiceHelper.query(groupEntity, "id,parent",
					new QFilter("id", "=", groupId).toArray());
			for (DynamicObject group : groups) {
				parents.put(group.getLong("id"), group.getLong("parent"));
			}
		}
		return parents.get(groupId);
	}
}
