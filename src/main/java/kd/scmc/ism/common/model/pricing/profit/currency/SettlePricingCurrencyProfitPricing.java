/*
 * Sets every profit bill to currency flow pricing and records a settlement currency id of 0 with a
 * success log. No model can fail here, so the returned set holds every model's unique id.
 */
package kd.scmc.ism.common.model.pricing.profit.currency;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 组织间毛利结算币取价：结算规则币种作为结算币
 * 
 *
 */
public class SettlePricingCurrencyProfitPricing extends AbstractCurrencyProfitPricing {

	public SettlePricingCurrencyProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillModel> models, ISMRequestContext context) {
		Set<Long> ids = new HashSet<Long>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		for (ProfitBillModel model : models) {
			// The returned ids come from getUniqueId(), the same key as the success log.
			Long billId = model.getUniqueId();
			// 设置原值模式
			model.setCurrencyFlowPricing();
			// 永远都成功
			setCurrencyAndLog(0L, model, logHandler, pricingkey);
			// Models that share a unique id appear only once in the set.
			ids.add(billId);
		}
		return ids;
	}
}
