/*
 * Builds profit-center pricing results only through success and fail, because the constructor is
 * private. Success fills price, tax price, currency and unit; fail fills the reason.
 */
package kd.sdk.scmc.ism.entity;

import java.math.BigDecimal;

/**
 * 利润中心结算取价：插件返回的一条取价结果
 */
public class ProfitPricingInfo extends AbstractPricingInfo {

	private ProfitPricingInfo(long uniqueId, Long entryId) {
		super(uniqueId, entryId);
	}

	/**
	 * uniqueId must match the unique id of the entry this result answers.
	 */
	public static ProfitPricingInfo success(long uniqueId, Long entryId, Long currencyId, BigDecimal price,
			BigDecimal taxPrice, Long unitId) {
		ProfitPricingInfo info = new ProfitPricingInfo(uniqueId, entryId);
		info.setSuccess(currencyId, price, taxPrice, unitId);
		return info;
	}

	public static ProfitPricingInfo fail(long uniqueId, Long entryId, String failReason) {
		ProfitPricingInfo info = new ProfitPricingInfo(uniqueId, entryId);
		info.setFail(failReason);
		return info;
	}
}
