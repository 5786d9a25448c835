/*
 * A custom tax-rate pricing plug-in used by the tests. For each settle-bill entry model it takes
 * the tax rate set on the model's price rule entry, stores its id on the model and logs success.
 * An entry whose rule entry has no tax rate is logged as failed and left out. Only the ids of
 * models that got a rate are returned.
 */
package kd.scmc.ism.common.model.level;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricing.impl.taxrate.AbstractTaxRatePricing;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/** Test fixture: a custom tax-rate plug-in (customtaxplugin) that takes the tax rate set on the rule entry. */
public class RuleTaxRatePricing extends AbstractTaxRatePricing {

	public RuleTaxRatePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models,
			ISMRequestContext context) {
		// The set of model ids priced here; models left out of it are the ones that failed.
		Set<Long> ids = new HashSet<>();
		for (CoupleSettleBillEntriesModel model : models) {
			DynamicObject taxRate = model.getPriceRuleEntryObj().getDynamicObject("taxrate");
			if (taxRate == null) {
				// The failure text is what the tests look for in the tax source log.
				logFailInfo(context.getPricingLogHandler(), model.getId(), pricingkey, "no tax rate on the rule");
				continue;
			}
			// The rate's primary key is cast to Long before being set on the model.
			model.setTaxRateId((Long) taxRate.getPkValue());
			// Success is logged under the "taxrate" key with the chosen rate id.
			context.getPricingLogHandler().logSuccessInfo("taxrate", model.getId(), pricingkey, taxRate.getPkValue());
			ids.add(model.getId());
		}
		return ids;
	}
}
