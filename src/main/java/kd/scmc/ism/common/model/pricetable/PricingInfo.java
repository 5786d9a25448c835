/*
 * Mutable holder for one pricing outcome: settlement source, pricing currency and unit, untaxed
 * and taxed unit price, and cost price. SettlePriceTableSubEntry copies all of these except cost
 * price into detail rows.
 */
package kd.scmc.ism.common.model.pricetable;

import java.math.BigDecimal;

/**
 * 结算定价的定价结果
 * 
 */
public class PricingInfo {

	private String settleSource;

	private long pricingCurrency;

	private long pricingUnit;

	private BigDecimal price;

	private BigDecimal taxPrice;

	private BigDecimal costPricing;

	/**
	 * Protected, so instances come from create or from a subclass such as CouplePricingInfo.
	 */
	protected PricingInfo() {

	}

	public static PricingInfo create(String settleSource, long pricingCurrency, long pricingUnit, BigDecimal price,
			BigDecimal taxPrice) {
		PricingInfo pricingInfo = new PricingInfo();
		pricingInfo.setPricingInfo(settleSource, pricingCurrency, pricingUnit, price, taxPrice);
		return pricingInfo;
	}

	public void setPricingInfo(String settleSource, long pricingCurrency, long pricingUnit, BigDecimal price,
			BigDecimal taxPrice) {
		this.settleSource = settleSource;
		setPricingInfo(pricingCurrency, pricingUnit, price, taxPrice);
	}

	/**
	 * The settlement source is left unchanged; only the four pricing values are replaced.
	 */
	public void setPricingInfo(long pricingCurrency, long pricingUnit, BigDecimal price, BigDecimal taxPrice) {
		this.pricingCurrency = pricingCurrency;
		this.pricingUnit = pricingUnit;
		this.price = price;
		this.taxPrice = taxPrice;
	}

	/**
	 * Cost price is set only here and stays null until this is called.
	 */
	public void setCostPricing(BigDecimal costPricing) {
		this.costPricing = costPricing;
	}

	public String getSettleSource() {
		return settleSource;
	}

	public long getPricingCurrency() {
		return pricingCurrency;
	}

	public long getPricingUnit() {
		return pricingUnit;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getTaxPrice() {
		return taxPrice;
	}

	public BigDecimal getCostPricing() {
		return costPricing;
	}

}
