/*
 * Base for settlement-currency pricing of profit bills. Subclasses pick a currency and call
 * setCurrencyAndLog, which writes the id into the model's settlement currency and logs success
 * under the pricing type p_currency, keyed by the model's unique id.
 */
package kd.scmc.ism.common.model.pricing.profit.currency;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.pricing.impl.AbstractPricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

public abstract class AbstractCurrencyProfitPricing extends AbstractPricing<ProfitBillModel> {

	public AbstractCurrencyProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	protected void setCurrencyAndLog(DynamicObject currency, ProfitBillModel model, PricingLogHandler logHandler,
			String pricingkey) {
		// Takes the currency's primary key as a long and passes it to the id overload.
		setCurrencyAndLog(DynamicObjectUtil.getPkValue(currency).longValue(), model, logHandler, pricingkey);
	}

	protected void setCurrencyAndLog(long currencyId, ProfitBillModel model, PricingLogHandler logHandler,
			String pricingkey) {
		model.setSettleCurrencyId(currencyId);
		logHandler.logSuccessInfo("p_currency", model.getUniqueId(), pricingkey, currencyId);
	}

	@Override
	public String getPricingType() {
		return "p_currency";
	}
}
