/*
 * Prices each manual-repricing result at the price already entered on its group. A missing price
 * fails the result. Otherwise the same price is used as price, tax price, settle price and settle
 * tax price, together with the tax rate taken from the pricing fetch model when one is present.
 */
package kd.scmc.ism.business.repricing.pipeline.step;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.business.repricing.entity.RePricingResult;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/**
 * 手工价格
 */
public class RePricingManualStep extends AbstractRePricingStep {

	@Override
	protected void doExecute() {
		List<RePricingResult> manualResults = context.getManualResults();
		if (manualResults.isEmpty()) {
			return;
		}

		for (RePricingResult result : manualResults) {
			BigDecimal price = result.getSource().getPrice();
			// A null price fails only this result, and the loop continues with the next one.
			if (price == null) {
				result.fail(ResManager.loadKDString("手工录入价格为空。", "ManualPriceIsEmpty", "scmc-ism-form"));
				continue;
			}

			long taxRateId = 0L;
			DynamicObject taxRateObj = null;
			CoupleSettleBillEntriesModel pricingFetchModel = result.getPricingFetchModel();
			// Without a fetch model or a taxrateid value, the tax rate id stays 0 and the tax rate
			// object stays null.
			if (pricingFetchModel != null) {
				taxRateObj = (DynamicObject)pricingFetchModel.getValue("taxrateid");
				if (taxRateObj != null) {
					taxRateId = taxRateObj.getLong("id");
				}
			}

			// Manual pricing source is "manual"
			PricingInfo pricingInfo = PricingInfo.create("manual", 0L, 0L, price, price);
			SettlePricingInfo settlePricingInfo = new SettlePricingInfo(0L, null, 0L, taxRateId);
			// Set settle price and settle tax price
			settlePricingInfo.setSettlePrice(price);
			settlePricingInfo.setSettleTaxPrice(price);
			settlePricingInfo.setTaxRate(taxRateObj);
			result.success(pricingInfo, settlePricingInfo);
		}
	}
}
