/*
 * Builds inter-organization pricing results only through success and fail, because the constructor
 * is private. Success fills the price fields, and fail fills only the reason.
 */
package kd.sdk.scmc.ism.entity;

import java.math.BigDecimal;

/**
 * 组织间结算取价：插件返回的一条取价结果
 */
public class OrgPricingInfo extends AbstractPricingInfo {

	private OrgPricingInfo(long uniqueId, Long entryId) {
		super(uniqueId, entryId);
	}

	/**
	 * uniqueId must match the unique id of the entry this result answers.
	 */
	public static OrgPricingInfo success(long uniqueId, Long entryId, Long currencyId, BigDecimal price,
			BigDecimal taxPrice, Long unitId) {
		OrgPricingInfo info = new OrgPricingInfo(uniqueId, entryId);
		info.setSuccess(currencyId, price, taxPrice, unitId);
		return info;
	}

	public static OrgPricingInfo fail(long uniqueId, Long entryId, String failReason) {
		OrgPricingInfo info = new OrgPricingInfo(uniqueId, entryId);
		info.setFail(failReason);
		return info;
	}
}
