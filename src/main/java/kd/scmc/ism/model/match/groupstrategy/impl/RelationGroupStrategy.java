/*
 * Keys settlement relations by settlement org, owner org and business direction. buildGroupKey
 * reads these from the relation object. parseToGroupKey reads them from the addition info that
 * RelationMatchArgs.setSupAndDem fills, so both sides must produce the same text, for example
 * "100-200-A". buildGeneralGroupKey keeps the org pair but replaces the direction with "G", so it
 * reaches relations stored with direction G for those orgs.
 */
package kd.scmc.ism.model.match.groupstrategy.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.groupstrategy.IDirectMatchGroupStrategy;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 关系匹配策略（供应结算组织，需求所属组织）
 */
public class RelationGroupStrategy implements IDirectMatchGroupStrategy {
	
	@Override
	public String buildGroupKey(AbstractMatchUnit sourceObj) {
		DynamicObject relation = sourceObj.getResultObject();
		Long supplierId = DynamicObjectUtil.getPkValue(relation.getDynamicObject("settleorg"));
		Long demandId = DynamicObjectUtil.getPkValue(relation.getDynamicObject("owner"));
		String bizDirect = relation.getString("bizdirect");
		StringBuilder sb = new StringBuilder();
		// Ids are appended as decimal text; a null id becomes "null".
		sb.append(supplierId);
		sb.append('-');
		sb.append(demandId);
		sb.append('-');
		sb.append(bizDirect);
		return sb.toString();
	}

	@Override
	public String parseToGroupKey(MatchArgs args) {
		Map<String, Object> groupInfo = args.getAdditonInfo();
		StringBuilder sb = new StringBuilder();
		sb.append(groupInfo.get("settleorg"));
		sb.append('-');
		sb.append(groupInfo.get("owner"));
		sb.append('-');
		// A missing direction appends "null", so no unit stored with a real direction is found
		// under that key.
		sb.append(groupInfo.get("bizdirect"));
		return sb.toString();
	}

	@Override
	public String buildGeneralGroupKey(MatchArgs args) {
		Map<String, Object> groupInfo = args.getAdditonInfo();
		StringBuilder sb = new StringBuilder();
		sb.append(groupInfo.get("settleorg"));
		sb.append('-');
		sb.append(groupInfo.get("owner"));
		sb.append('-');
		// The fixed "G" in place of the direction is what lets the engine add the org pair's
		// general relations to the exact ones.
		sb.append("G");
		return sb.toString();
	}
}
