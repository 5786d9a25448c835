package kd.sdk.scmc.ism.entity;

import java.math.BigDecimal;

/**
 * 利润中心结算取价：插件返回的一条取价结果
 * <p>
 * Built through success or fail. A success carries price, tax price, currency and unit; a failure
 * carries its reason.
 */
public class ProfitPricingInfo {

	private long uniqueId;
	private Long entryId;
	private boolean pricing;
	private Long currencyId;
	private Long unitId;
	private BigDecimal price;
	private BigDecimal taxPrice;
	private String failReason;

	private ProfitPricingInfo(long uniqueId, Long entryId) {
		this.uniqueId = uniqueId;
		this.entryId = entryId;
	}

	public static ProfitPricingInfo success(long uniqueId, Long entryId, Long currencyId, BigDecimal price,
			BigDecimal taxPrice, Long unitId) {
		ProfitPricingInfo info = new ProfitPricingInfo(uniqueId, entryId);
		info.pricing = true;
		info.currencyId = currencyId;
		info.price = price;
		info.taxPrice = taxPrice;
		info.unitId = unitId;
		return info;
	}

	public static ProfitPricingInfo fail(long uniqueId, Long entryId, String failReason) {
		ProfitPricingInfo info = new ProfitPricingInfo(uniqueId, entryId);
		info.pricing = false;
		info.failReason = failReason;
		return info;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public Long getEntryId() {
		return entryId;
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
