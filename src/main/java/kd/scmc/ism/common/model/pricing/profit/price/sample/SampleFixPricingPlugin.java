/*
 * Sample extension-point plugin, registered under the pricing key "fixprice", that returns one
 * result per input entry. Entries from the im_saloutbill entity get a success result with constant
 * currency and unit ids and a price and tax price of ten. Entries from any other bill entity get a
 * failure result whose localized message names that entity.
 */
package kd.scmc.ism.common.model.pricing.profit.price.sample;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.scmc.ism.args.ProfitPricingArgs;
import kd.sdk.scmc.ism.entity.ProfitBillEntryInfo;
import kd.sdk.scmc.ism.entity.ProfitPricingInfo;
import kd.sdk.scmc.ism.extpoint.IInterProfitSettlePricingPlugin;

public class SampleFixPricingPlugin implements IInterProfitSettlePricingPlugin {

	@Override
	public String pricingKey() {
		return "fixprice";
	}

	@Override
	public List<ProfitPricingInfo> getPrice(ProfitPricingArgs args) {
		List<ProfitPricingInfo> results = new ArrayList<>(16);
		List<ProfitBillEntryInfo> entires = args.getPricingInfos();
		for(ProfitBillEntryInfo entry : entires) {
			String billentity = entry.getBillentity();
			if ("im_saloutbill".equals(billentity)) {
				Long currencyId = 1L;
				Long unitId = 0L;
				BigDecimal price = BigDecimal.TEN;
				BigDecimal taxPrice = BigDecimal.TEN;
				
				results.add(ProfitPricingInfo.success(entry.getUniqueId(), entry.getEntryId(), currencyId, price, taxPrice, unitId));
			} else {
				results.add(ProfitPricingInfo.fail(entry.getUniqueId(), entry.getEntryId(), ResManager.loadKDString("不支持的单据类型：{0}", "SampleFixPricingPlugin_1", "scmc-ism-form", new Object[] { billentity })));
			}
		}
		return results;
	}

}
