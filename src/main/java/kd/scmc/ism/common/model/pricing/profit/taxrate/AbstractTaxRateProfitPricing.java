/*
 * Base for tax-rate pricing strategies on profit bill entries. It fixes the pricing type to
 * "taxrate" and gives subclasses one shared step that stores a tax rate id on an entry and logs
 * the success. The DynamicObject overload reduces the object to its primary key and delegates to
 * the id overload.
 */
package kd.scmc.ism.common.model.pricing.profit.taxrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.pricing.impl.AbstractPricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;

public abstract class AbstractTaxRateProfitPricing extends AbstractPricing<ProfitBillEntryModel> {

	public AbstractTaxRateProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}


	protected void setTaxRateAndLog(DynamicObject taxrate, ProfitBillEntryModel model,
			PricingLogHandler logHandler, String pricingkey) {
		setTaxRateAndLog(DynamicObjectUtil.getPkValue(taxrate), model, logHandler, pricingkey);
	}

	protected void setTaxRateAndLog(long taxrateId, ProfitBillEntryModel model, PricingLogHandler logHandler,
			String pricingkey) {
		model.setTaxRateId(taxrateId);
		
		logHandler.logSuccessInfo("taxrate", model.getUniqueId(), pricingkey, taxrateId);
	}

	@Override
	public String getPricingType() {
		return "taxrate";
	}
}
