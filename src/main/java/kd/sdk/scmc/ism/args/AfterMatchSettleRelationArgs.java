/*
 * Collects the settlement bill infos matched to relations; they are added one at a time and handed
 * to plugins.
 */
package kd.sdk.scmc.ism.args;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.scmc.ism.entity.SettleBillInfo;

/**
 * 匹配结算关系后插件入参
 */
public class AfterMatchSettleRelationArgs {

	private List<SettleBillInfo> settleBillInfos = new ArrayList<>(16);

	public void addSettleBillInfo(SettleBillInfo settleBillInfo) {
		settleBillInfos.add(settleBillInfo);
	}

	/**
	 * Returns the live list, so a plugin's changes stay in the args.
	 */
	public List<SettleBillInfo> getSettleBillInfos() {
		return settleBillInfos;
	}
}
