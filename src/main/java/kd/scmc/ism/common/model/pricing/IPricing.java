package kd.scmc.ism.common.model.pricing;

import java.util.Collection;
import java.util.Set;

import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.model.bill.ISettleBillModel;

public interface IPricing<T extends ISettleBillModel > {
	
	/**
	 * @param pricingkey 取价方案编码
	 * @param entryModels 待取价的结算单分录
	 * @param context
	 * @return 取价判断结束的结算单id
	 */
	Set<Long> handlePricing(String pricingkey,Collection<T> entryModels,ISMRequestContext context);
	
	String getPricingType();
	
	/**
	 * Does nothing by default; AbstractPricePricing overrides it to keep the key it writes into
	 * PricingInfo.
	 */
	default void setPricingKey(String  pricingKey) {
		
	}
}
