/*
 * Maps organization ids to profit center ids through ProfitServiceHelper. Each pair goes into the
 * inherited map, and the method returns the centers found by the bulk lookup. Organizations
 * missing from that lookup get a default center from a per-organization call.
 */
package kd.scmc.ism.common.model.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.helper.ProfitServiceHelper;

public class OrgProfitMapper extends AbstractMapper<Long, Long> {
	private static final Log log = LogFactory.getLog(OrgProfitMapper.class);

	@Override
	protected List<Long> handle(Collection<Long> orgIds) {
		// An empty input skips the service calls entirely.
		if (orgIds.isEmpty()) {
			return Collections.emptyList();
		}
		List<Long> resultIds = new ArrayList<>(16);
		try {
			Map<Long, List<Long>> result = ProfitServiceHelper.getProfitCenterIdsByUnitMapping(orgIds);
			if (result == null) {
				log.info("调用接口获取组织对应的利润中心返回值为空。");
				return Collections.emptyList();
			}
			Set<Long> noMappingOrgIds = new HashSet<>(16);
			for (Long org : orgIds) {
				if (result.get(org) == null) {
					noMappingOrgIds.add(org);
					continue;
				}
				// Only the first center in each organization's list is used.
				Long profitCenter = result.get(org).get(0);
				map.put(org, profitCenter);
				resultIds.add(profitCenter);
			}
			if (!noMappingOrgIds.isEmpty()) {
				// Default centers go into the map only, so the returned list holds just the
				// bulk-lookup centers.
				for (Long noMappingOrgId : noMappingOrgIds) {
					Long centerId = ProfitServiceHelper.getDefaultProfitCenterId(noMappingOrgId);
					map.put(noMappingOrgId, centerId);
				}
			}
		} catch (Exception e) {
			// The exception is logged and not rethrown, so the caller gets whatever centers were
			// collected before the failure.
			log.info("调用接口获取组织对应的利润中心失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return resultIds;
	}

}
