/*
 * Gathers the inter-organization entries waiting to be priced; they are added one by one and read
 * by plugins through the live list.
 */
package kd.sdk.scmc.ism.args;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.scmc.ism.entity.OrgBillEntryInfo;

/**
 * 组织间结算取价插件入参：待取价的单据分录
 */
public class OrgPricingArgs {

	private List<OrgBillEntryInfo> pricingInfos = new ArrayList<>(16);

	public void addPricingInfo(OrgBillEntryInfo pricingInfo) {
		pricingInfos.add(pricingInfo);
	}

	public List<OrgBillEntryInfo> getPricingInfos() {
		return pricingInfos;
	}
}
