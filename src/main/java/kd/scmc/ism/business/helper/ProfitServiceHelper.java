/*
 * Looks up profit centers for business organizations: either every center mapped to each
 * organization through the mapping entity, or the single default center of one organization. Both
 * methods read the database on every call and return nothing, an empty map or null, for empty
 * input.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心服务助手类
 */
public class ProfitServiceHelper {

	/**
	 * 利润中心
	 */
	public static final String PROFIT_CENTER = "bd_profitcenter";

	/**
	 * 利润中心与业务组织的映射
	 */
	public static final String PROFIT_CENTER_MAPPING = "bd_profitcentermapping";

	private ProfitServiceHelper() {
	}

	/**
	 * 按利润中心映射获取业务组织对应的利润中心
	 * 
	 * @param orgIds 业务组织ID
	 * @return 业务组织ID - 利润中心ID（按映射ID排序），没有映射的组织不在结果中
	 */
	public static Map<Long, List<Long>> getProfitCenterIdsByUnitMapping(Collection<Long> orgIds) {
		Map<Long, List<Long>> profitCenters = new HashMap<>(16);
		if (orgIds == null || orgIds.isEmpty()) {
			return profitCenters;
		}
		DynamicObjectCollection mappings = QueryServiceHelper.query(PROFIT_CENTER_MAPPING, "id,profitcenter,bizorg",
				new QFilter("bizorg", "in", new HashSet<>(orgIds)).toArray(), "id");
		for (DynamicObject mapping : mappings) {
			long orgId = mapping.getLong("bizorg");
			long profitCenterId = mapping.getLong("profitcenter");
			// Mappings without a profit center are skipped, so an organization whose mappings all
			// lack one is absent from the map.
			if (profitCenterId == 0L) {
				continue;
			}
			List<Long> centerIds = profitCenters.get(orgId);
			if (centerIds == null) {
				centerIds = new ArrayList<>(4);
				profitCenters.put(orgId, centerIds);
			}
			// A center mapped twice to the same organization appears only once, at its first
			// position.
			if (!centerIds.contains(profitCenterId)) {
				centerIds.add(profitCenterId);
			}
		}
		return profitCenters;
	}

	/**
	 * 获取组织的默认利润中心
	 * 
	 * @param orgId 组织ID
	 * @return 默认利润中心ID，没有时返回null
	 */
	public static Long getDefaultProfitCenterId(Long orgId) {
		if (orgId == null || orgId.longValue() == 0L) {
			return null;
		}
		DynamicObjectCollection centers = QueryServiceHelper.query(PROFIT_CENTER, "id",
				new QFilter("org", "=", orgId).and("isdefault", "=", Boolean.TRUE).toArray(), "id");
		if (centers.isEmpty()) {
			return null;
		}
		return centers.get(0).getLong("id");
	}
}
