/*
 * Chooses currency pricing strategies for a profit bill. The constructor fills the inherited
 * pricings map with one strategy per currency source code, all sharing the same service context.
 * getLevels returns the codes selected in the bill's price rule.
 */
package kd.scmc.ism.common.model.level.profit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.consts.enums.CurrencySrcEnum;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricing.profit.currency.SettlePricingCurrencyProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.currency.SpecifyCurrencyProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.currency.SrcBizBillCurrencyProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.currency.SrcOrderCurrencyProfitPricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

public class CurrencyProfitSrcLevelModel extends AbstractProfitBillLevelModel {

	public CurrencyProfitSrcLevelModel(ISMServiceContext serviceContext) {
		this.getPricings().put(CurrencySrcEnum.SPECIFY.getValue(), new SpecifyCurrencyProfitPricing(serviceContext));
		this.getPricings().put(CurrencySrcEnum.SRC_ORDER.getValue(), new SrcOrderCurrencyProfitPricing(serviceContext));
		this.getPricings().put(CurrencySrcEnum.SRC_BILL.getValue(), new SrcBizBillCurrencyProfitPricing(serviceContext));
		// The fourth strategy is keyed by a literal rather than a CurrencySrcEnum value, so a rule
		// code must equal that literal exactly to reach it.
		this.getPricings().put("pri", new SettlePricingCurrencyProfitPricing(serviceContext));
	}

	@Override
	protected String[] getLevels(ProfitBillModel model) {
		DynamicObject priceRule = model.getPriceRuleObj();
		// The rule is read without a null check; isPricing is where its presence is tested.
		String settleSource = priceRule.getString("currencysrc");
		return DynamicObjectUtil.parseMultiSelectText(settleSource);
	}

}
