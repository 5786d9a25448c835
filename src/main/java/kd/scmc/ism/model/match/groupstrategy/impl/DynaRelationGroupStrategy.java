/*
 * Groups relation units by business direction alone: a unit's key is its "bizdirect" text, and the
 * key for the arguments is their "bizdirect" entry. The general key is the fixed "G", so the
 * general group is the units stored with direction G.
 */
package kd.scmc.ism.model.match.groupstrategy.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.groupstrategy.IDirectMatchGroupStrategy;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 动态索引策略
 */
public class DynaRelationGroupStrategy implements IDirectMatchGroupStrategy {

	@Override
	public String buildGroupKey(AbstractMatchUnit sourceObj) {
		DynamicObject relation = sourceObj.getResultObject();

		String bizDirect = relation.getString("bizdirect");
		StringBuilder sb = new StringBuilder();
		// A null direction is appended as the text "null".
		sb.append(bizDirect);
		return sb.toString();
	}

	@Override
	public String parseToGroupKey(MatchArgs args) {
		Map<String, Object> groupInfo = args.getAdditonInfo();
		StringBuilder sb = new StringBuilder();
		// Arguments without "bizdirect" give the key "null".
		sb.append(groupInfo.get("bizdirect"));
		return sb.toString();
	}

	@Override
	public String buildGeneralGroupKey(MatchArgs args) {
		return "G";
	}
}
