/*
 * Sample extension-point pricing plugin that answers to the key fixprice. For each entry in the
 * arguments it returns a success result with currency id 1, unit id 0, and a price and tax price
 * of 5, so no entry ever fails.
 */
package kd.scmc.ism.common.model.pricing.impl.price.sample;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.scmc.ism.args.OrgPricingArgs;
import kd.sdk.scmc.ism.entity.OrgBillEntryInfo;
import kd.sdk.scmc.ism.entity.OrgPricingInfo;
import kd.sdk.scmc.ism.extpoint.IInterOrgSettlePricingPlugin;

public class SampleExtFixPricingPlugin implements IInterOrgSettlePricingPlugin{
	
	@Override
	public String pricingKey() {
		return "fixprice";
	}
	@Override
	public List<OrgPricingInfo> getPrice(OrgPricingArgs args) {
		List<OrgPricingInfo> results = new ArrayList<OrgPricingInfo>(16);
		List<OrgBillEntryInfo> entires = args.getPricingInfos();
		for(OrgBillEntryInfo entry:entires) {
			// 可以查询对应扩展信息
			entry.getBillentity();
			Long currencyId = 1L;
			Long unitId  = 0L;
			BigDecimal price = BigDecimal.valueOf(5L);
			BigDecimal taxPrice = BigDecimal.valueOf(5L);
			// Each result is keyed by both the entry's unique id and its entry id.
			results.add(OrgPricingInfo.success(entry.getUniqueId(), 
					entry.getEntryId(), currencyId, price, taxPrice,unitId));
		}
		return results;
	}
}
