/*
 * Gathers the profit-center entries waiting to be priced; they are added one by one, and plugins
 * read them through the live list that is returned.
 */
package kd.sdk.scmc.ism.args;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.scmc.ism.entity.ProfitBillEntryInfo;

/**
 * 利润中心结算取价插件入参：待取价的单据分录
 */
public class ProfitPricingArgs {

	private List<ProfitBillEntryInfo> pricingInfos = new ArrayList<>(16);

	public void addPricingInfo(ProfitBillEntryInfo pricingInfo) {
		pricingInfos.add(pricingInfo);
	}

	public List<ProfitBillEntryInfo> getPricingInfos() {
		return pricingInfos;
	}
}
