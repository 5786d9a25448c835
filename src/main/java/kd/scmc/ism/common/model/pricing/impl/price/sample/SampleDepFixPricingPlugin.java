/*
 * Sample pricing that gives every entry a fixed price of one in its parent bill's settlement
 * currency. Nothing is checked or logged as a failure, so every entry id is returned as a success.
 */
package kd.scmc.ism.common.model.pricing.impl.price.sample;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricing.impl.price.AbstractPricePricing;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

public class SampleDepFixPricingPlugin extends AbstractPricePricing {
	

	public SampleDepFixPricingPlugin(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models,
			ISMRequestContext context) {
		Set<Long> ids = new HashSet<Long>(16);
		for(CoupleSettleBillEntriesModel model:models){
			// Uses the overload that takes a single price and no unit.
			setPriceAndLog(BigDecimal.ONE, model.getBillModel().getSettleCurrencyId(), model, context.getPricingLogHandler(), pricingkey);
			ids.add(model.getId());
		}
		return ids;
	}

}
