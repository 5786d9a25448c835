/*
 * Groups units by a pair of profit centres rather than orgs. A unit's key is built from the
 * "profitcenter" and "cprofitcenter" ids of its result object, and the key for the arguments is
 * built from the same two names in their addition info. A lookup hits only when both parts agree,
 * for example "11-22".
 */
package kd.scmc.ism.model.match.groupstrategy.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

public class ProfitAndCProfitGroupStrategy implements IMatchGroupStrategy {
	@Override
	public String buildGroupKey(AbstractMatchUnit sourceObj) {
		//非组织维度的匹配策略
		DynamicObject supAndDemObj = sourceObj.getResultObject();
		Long supplierId = DynamicObjectUtil.getPkValue(supAndDemObj.getDynamicObject("profitcenter"));
		Long demandId = DynamicObjectUtil.getPkValue(supAndDemObj.getDynamicObject("cprofitcenter"));
		StringBuilder sb = new StringBuilder();
		// The hyphen separator keeps pairs such as 1 and 12 apart from 11 and 2.
		sb.append(supplierId);
		sb.append('-');
		sb.append(demandId);
		return sb.toString();
	}

	@Override
	public String parseToGroupKey(MatchArgs args) {
		Map<String, Object> groupInfo = args.getAdditonInfo();
		StringBuilder sb = new StringBuilder();
		// A missing entry is appended as "null", giving keys such as "11-null".
		sb.append(groupInfo.get("profitcenter"));
		sb.append('-');
		sb.append(groupInfo.get("cprofitcenter"));
		return sb.toString();
	}
}
