/*
 * Uses the currency set on each profit bill's price rule as its settlement currency. A rule whose
 * currency gives a primary key of 0 is logged as having no currency, and that model is skipped.
 * All other models get that currency written and logged, and their unique ids are returned.
 */
package kd.scmc.ism.common.model.pricing.profit.currency;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 规则指定币种
 * 
 *
 */
public class SpecifyCurrencyProfitPricing extends AbstractCurrencyProfitPricing {

	public SpecifyCurrencyProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillModel> models, ISMRequestContext context) {
		Set<Long> ids = new HashSet<Long>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		for (ProfitBillModel model : models) {
			long billId = model.getUniqueId();
			DynamicObject priceRuleObj = model.getPriceRuleObj();
			DynamicObject currency = priceRuleObj.getDynamicObject("currency");
			long currencyId = DynamicObjectUtil.getPkValue(currency);
			// A primary key of 0 is treated as no currency set on the rule, and this model gets no
			// currency written.
			if (currencyId == 0L) {
				String failReason = ResManager.loadKDString("取价规则没有设置币种。", "PriceRuleNotSetCurrency",
						"scmc-ism-form", new Object[0]);
				logFailInfo(logHandler, billId, pricingkey, failReason);
				continue;
			}
			setCurrencyAndLog(currencyId, model, logHandler, pricingkey);
			ids.add(billId);
		}
		return ids;
	}
}
