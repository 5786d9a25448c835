/*
 * Takes the tax rate fixed on the model's matched price rule entry. A model fails only when that
 * entry has no tax rate set.
 */
package kd.scmc.ism.common.model.pricing.impl.taxrate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/**
 * 组织间结算取税率：取价规则分录上指定的税率
 */
public class SpecifyTaxRatePricing extends AbstractTaxRatePricing {

	public SpecifyTaxRatePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models,
			ISMRequestContext context) {
		Set<Long> ids = new HashSet<>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		for (CoupleSettleBillEntriesModel model : models) {
			// The price rule entry is not null-checked, because the tax level model only passes
			// models that have one. An empty taxrate reference is read as 0 by the branch below.
			long taxrateId = DynamicObjectUtil.getPkValue(model.getPriceRuleEntryObj().getDynamicObject("taxrate"));
			// Zero means no rate on the rule. The model is logged and left for the next tax
			// source.
			if (taxrateId == 0) {
				String failReason = ResManager.loadKDString("取价规则没有设置税率。", "PriceRuleNotSetTaxRate",
						"scmc-ism-form", new Object[] {});
				logFailInfo(logHandler, model.getId(), pricingkey, failReason);
				continue;
			}
			setTaxRateAndLog(taxrateId, model, logHandler, pricingkey);
			// Reached only with a non-zero rate ID.
			ids.add(model.getId());
		}
		return ids;
	}
}
