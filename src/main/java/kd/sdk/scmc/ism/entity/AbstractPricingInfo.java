/*
 * Stores one pricing result whose state is set by calling either setSuccess or setFail, which the
 * subclass factories do. Readers should check isPricing before trusting the price fields or the
 * fail reason.
 */
package kd.sdk.scmc.ism.entity;

import java.math.BigDecimal;

/**
 * 取价插件返回的一条取价结果（组织间结算、利润中心结算共用）
 * <p>
 * Built through the subclasses' success or fail. A success carries price, tax price, currency and
 * unit; a failure carries its reason.
 */
public abstract class AbstractPricingInfo {

	private long uniqueId;
	private Long entryId;
	/**
	 * Defaults to false, so a result that never went through setSuccess reads as not priced.
	 */
	private boolean pricing;
	private Long currencyId;
	private Long unitId;
	private BigDecimal price;
	private BigDecimal taxPrice;
	private String failReason;

	protected AbstractPricingInfo(long uniqueId, Long entryId) {
		this.uniqueId = uniqueId;
		this.entryId = entryId;
	}

	/**
	 * failReason is left null on success.
	 */
	protected void setSuccess(Long currencyId, BigDecimal price, BigDecimal taxPrice, Long unitId) {
		this.pricing = true;
		this.currencyId = currencyId;
		this.price = price;
		this.taxPrice = taxPrice;
		this.unitId = unitId;
	}

	/**
	 * Price, tax price, currency and unit are left null on failure.
	 */
	protected void setFail(String failReason) {
		this.pricing = false;
		this.failReason = failReason;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	/**
	 * 是否取价成功
	 */
	public boolean isPricing() {
		return pricing;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public Long getUnitId() {
		return unitId;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getTaxPrice() {
		return taxPrice;
	}

	public String getFailReason() {
		return failReason;
	}
}
