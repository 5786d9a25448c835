/*
 * Holds the settlement bill infos passed to plugins before save. The setter stores the caller's
 * list itself, and the getter returns that same list.
 */
package kd.sdk.scmc.ism.args;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.scmc.ism.entity.SettleBillInfo;

/**
 * 结算单保存前插件入参
 */
public class BeforeSettleBillSaveArgs {

	private List<SettleBillInfo> settleBillInfos = new ArrayList<>(16);

	public List<SettleBillInfo> getSettleBillInfos() {
		return settleBillInfos;
	}

	public void setSettleBillInfos(List<SettleBillInfo> settleBillInfos) {
		this.settleBillInfos = settleBillInfos;
	}
}
