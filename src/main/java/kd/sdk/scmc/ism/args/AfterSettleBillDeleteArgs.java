/*
 * Holds the source bill ids of deleted settlement bills; the list is empty until set and is stored
 * as given.
 */
package kd.sdk.scmc.ism.args;

import java.util.ArrayList;
import java.util.List;

/**
 * 结算单删除后插件入参：被删除结算单的源单ID
 */
public class AfterSettleBillDeleteArgs {

	private List<Long> srcBillIds = new ArrayList<>(16);

	public List<Long> getSrcBillIds() {
		return srcBillIds;
	}

	public void setSrcBillIds(List<Long> srcBillIds) {
		this.srcBillIds = srcBillIds;
	}
}
