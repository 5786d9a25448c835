/*
 * Downstream pricing: when the settlement log direction is B it searches for the next bill on the
 * path, and for any other direction it searches the previous one.
 */
package kd.scmc.ism.common.model.pricing.impl.price;

import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.lang.PricingLang;

/**
 * 下游取价
 */
public class NextPathPricing extends AbstractPathPricePricing {

    public NextPathPricing(ISMServiceContext serviceContext) {
        super(serviceContext);
    }

    @Override
    protected String getFailReason() {
        return PricingLang.nxtPricingLastPathFail();
    }

    @Override
    protected String getPriceType(String bizDirect) {
        if ("B".equals(bizDirect)) {
            return NEXT_PRICE;
        } else {
            return PRE_PRICE;
        }
    }
}
