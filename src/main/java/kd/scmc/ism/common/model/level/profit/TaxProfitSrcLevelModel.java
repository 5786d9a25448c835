/*
 * Chooses tax rate strategies for each profit bill entry: specified, source bill and source order,
 * each keyed by its TaxSrcEnum value. getLevels turns the taxsource multi-select value of the
 * entry's price rule entry into the selected codes.
 */
package kd.scmc.ism.common.model.level.profit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.consts.enums.TaxSrcEnum;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricing.profit.taxrate.SpecifyTaxRateProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.taxrate.SrcBillTaxRateProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.taxrate.SrcOrderTaxRateProfitPricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;

public class TaxProfitSrcLevelModel extends AbstractProfitEntryLevelModel {

	public TaxProfitSrcLevelModel(ISMServiceContext serviceContext) {
		this.getPricings().put(TaxSrcEnum.SPECIFY.getValue(), new SpecifyTaxRateProfitPricing(serviceContext));
		this.getPricings().put(TaxSrcEnum.SRC_BILL.getValue(), new SrcBillTaxRateProfitPricing(serviceContext));
		this.getPricings().put(TaxSrcEnum.SRC_ORDER.getValue(), new SrcOrderTaxRateProfitPricing(serviceContext));
	}

	@Override
	protected String[] getLevels(ProfitBillEntryModel model) {
		DynamicObject priceRuleEntry = model.getPriceRuleEntryObj();
		String settleSource = priceRuleEntry.getString("taxsource");
		// Only codes registered in the constructor have a strategy in the pricings map; any other
		// parsed code has none.
		return DynamicObjectUtil.parseMultiSelectText(settleSource);
	}

}
