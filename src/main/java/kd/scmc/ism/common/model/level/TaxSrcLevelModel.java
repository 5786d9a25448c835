/*
 * Configures tiered tax rate lookup for inter-organization settlement. It registers the specified,
 * source-bill, source-order and custom-plug-in tax rate components, and takes each model's source
 * order from the multi-select "taxsource" field of its price rule entry.
 */
package kd.scmc.ism.common.model.level;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.consts.enums.TaxSrcEnum;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricing.impl.taxrate.CustomPluginTaxRatePricing;
import kd.scmc.ism.common.model.pricing.impl.taxrate.SpecifyTaxRatePricing;
import kd.scmc.ism.common.model.pricing.impl.taxrate.SrcBillTaxRatePricing;
import kd.scmc.ism.common.model.pricing.impl.taxrate.SrcOrderTaxRatePricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/**
 * 组织间结算税率来源分级取税率：按取价规则分录的税率来源（taxsource）顺序取税率
 */
public class TaxSrcLevelModel extends BasePriceLevelModel<CoupleSettleBillEntriesModel> {

	public TaxSrcLevelModel(ISMServiceContext serviceContext) {
		// Keys come from TaxSrcEnum values, so they must match the codes stored in "taxsource". A
		// code with no component here is logged by the base class and skipped.
		this.getPricings().put(TaxSrcEnum.SPECIFY.getValue(), new SpecifyTaxRatePricing(serviceContext));
		this.getPricings().put(TaxSrcEnum.SRC_BILL.getValue(), new SrcBillTaxRatePricing(serviceContext));
		this.getPricings().put(TaxSrcEnum.SRC_ORDER.getValue(), new SrcOrderTaxRatePricing(serviceContext));
		this.getPricings().put(TaxSrcEnum.CUSTOM_PLUGIN.getValue(), new CustomPluginTaxRatePricing(serviceContext));
	}

	@Override
	protected String[] getLevels(CoupleSettleBillEntriesModel model) {
		DynamicObject priceRuleEntry = model.getPriceRuleEntryObj();
		// The same price rule entry is used as for settlement prices; only the field differs, so
		// one rule carries both orders.
		return DynamicObjectUtil.parseMultiSelectText(priceRuleEntry.getString("taxsource"));
	}

	@Override
	protected boolean isPricing(CoupleSettleBillEntriesModel model) {
		// Guards the entry dereference in getLevels, which runs only for models that pass this
		// check.
		return model.getPriceRuleEntryObj() != null && model.isPricing();
	}
}
