/*
 * Upstream pricing: direction B searches the previous bill on the path and any other direction
 * searches the next one, the reverse of NextPathPricing; its fail reason is logged when no such
 * bill is found.
 */
package kd.scmc.ism.common.model.pricing.impl.price;

import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.lang.PricingLang;

/**
 * 上游取价
 */
public class PreviousPathPricing extends AbstractPathPricePricing {

    public PreviousPathPricing(ISMServiceContext serviceContext) {
        super(serviceContext);
    }

    @Override
    protected String getFailReason() {
        return PricingLang.prePricingFristPathFail();
    }

    /*
     * 根据实际生成方向,获取取价方式 上游取价,下游取价
     */
    protected String getPriceType(String realDirect) {
        if ("B".equals(realDirect)) {
            return PRE_PRICE;
        } else {
            return NEXT_PRICE;
        }
    }

}
