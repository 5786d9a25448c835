/*
 * Carries the source and generated bill pairs handed to generation plugins after field mapping.
 */
package kd.sdk.scmc.ism.args;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.scmc.ism.entity.SettleGenInfo;

/**
 * 结算单字段映射赋值后插件入参
 */
public class AfterMappingValueArgs {

	private List<SettleGenInfo> settleGenInfoList = new ArrayList<>(16);

	public List<SettleGenInfo> getSettleGenInfoList() {
		return settleGenInfoList;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through here.
	 */
	public void setSettleGenInfoList(List<SettleGenInfo> settleGenInfoList) {
		this.settleGenInfoList = settleGenInfoList;
	}
}
