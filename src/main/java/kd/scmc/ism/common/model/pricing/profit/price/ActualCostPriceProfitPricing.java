/*
 * Sets each entry's settle price source to "acp" and assigns a zero price, logs a success and
 * returns every entry id. No price lookup happens here.
 */
package kd.scmc.ism.common.model.pricing.profit.price;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;

/**
 * 实际成本结算价格
 */
public class ActualCostPriceProfitPricing extends AbstractPriceProfitPricing {

    public ActualCostPriceProfitPricing(ISMServiceContext serviceContext) {
        super(serviceContext);
    }

    @Override
    public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillEntryModel> models,
        ISMRequestContext context) {
        Set<Long> ids = new HashSet<>(models.size());
        PricingLogHandler logHandler = context.getPricingLogHandler();
        for (ProfitBillEntryModel model : models) {
            model.setSettlePriceSource("acp");
            // This overload copies the zero into both the tax-inclusive and tax-exclusive price,
            // with currency id 0 and unit id 0. validateZeroPrice is not called, so the rule
            // entry's "pricezero" flag has no effect here.
            setPriceAndLog(BigDecimal.ZERO, 0, model, logHandler, pricingkey);
            ids.add(model.getUniqueId());
        }
        return ids;
    }

}
