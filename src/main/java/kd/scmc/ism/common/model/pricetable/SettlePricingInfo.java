/*
 * Settlement-side pricing for one detail: currency, exchange rate date, unit, tax rate, added and
 * settlement prices, plus a success flag and failure reason. The factories cover failures and
 * partial results, and prices and the tax rate object are filled in later through setters.
 * SettlePriceTableSubEntry copies currency, unit, date, tax rate id and the two settlement prices
 * into detail rows.
 */
package kd.scmc.ism.common.model.pricetable;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class SettlePricingInfo {

	/** 结算币种 */
	private long settlecurrency = 0L;

	/** 汇率日期 */
	private Date exrateDate;

	/** 结算单位 */
	private long settleUnitId = 0L;

	/** 税率 */
	private long taxrateId = 0L;
	
	/**
	 * Independent of taxrateId: setting this object does not change the id written to rows.
	 */
	private DynamicObject taxRate;

	private BigDecimal addPrice;

	private BigDecimal addTaxPrice;

	private BigDecimal settlePrice;

	private BigDecimal settleTaxPrice;

	/**
	 * True unless the instance was built by a fail factory.
	 */
	private boolean success = true;

	private String failReason;

	public boolean isSuccess() {
		return this.success;
	}

	/**
	 * 定价失败
	 */
	public static SettlePricingInfo fail(String failReason) {
		SettlePricingInfo info = new SettlePricingInfo();
		info.success = false;
		info.failReason = failReason;
		return info;
	}

	/**
	 * 定价失败
	 */
	public static SettlePricingInfo fail(Long settlecurrency, Date exrateDate, long taxrateId, String failReason) {
		SettlePricingInfo info = fail(failReason);
		// A null currency is stored as 0, and the settlement unit stays 0 on this path.
		if (settlecurrency != null) {
			info.settlecurrency = settlecurrency;
		} else {
			info.settlecurrency = 0;
		}
		info.exrateDate = exrateDate;
		info.taxrateId = taxrateId;
		return info;
	}

	/**
	 * 工厂方法
	 */
	public static SettlePricingInfo of(long settlecurrency, Date exrateDate, long settleUnitId) {
		// The tax rate id stays 0 here; only the public constructor supplies one.
		SettlePricingInfo info = new SettlePricingInfo();
		info.settlecurrency = settlecurrency;
		info.exrateDate = exrateDate;
		info.settleUnitId = settleUnitId;
		return info;
	}

	private SettlePricingInfo() {

	}

	/**
	 * Builds a successful result with all four ids set, while prices stay null until set.
	 */
	public SettlePricingInfo(long settlecurrency, Date exrateDate, long settleUnitId, long taxrateId) {
		this.settlecurrency = settlecurrency;
		this.exrateDate = exrateDate;
		this.settleUnitId = settleUnitId;
		this.taxrateId = taxrateId;
	}

	public long getSettlecurrency() {
		return settlecurrency;
	}

	public Date getExrateDate() {
		return exrateDate;
	}

	public long getSettleUnitId() {

		return settleUnitId;
	}

	public long getTaxrateId() {

		return taxrateId;
	}

	public void setSettlePrice(BigDecimal settlePrice) {
		this.settlePrice = settlePrice;
	}

	public void setSettleTaxPrice(BigDecimal settleTaxPrice) {
		this.settleTaxPrice = settleTaxPrice;
	}

	public BigDecimal getSettlePrice() {
		return settlePrice;
	}

	public BigDecimal getSettleTaxPrice() {
		return settleTaxPrice;
	}

	public void setAddPrice(BigDecimal addPrice) {
		this.addPrice = addPrice;
	}

	public void setAddTaxPrice(BigDecimal addTaxPrice) {
		this.addTaxPrice = addTaxPrice;
	}

	public BigDecimal getAddPrice() {
		return addPrice;
	}

	public BigDecimal getAddTaxPrice() {
		return addTaxPrice;
	}

	public String getFailReason() {
		return failReason;
	}

	public void setTaxRate(DynamicObject taxRate) {
		this.taxRate = taxRate;
	}

	public DynamicObject getTaxRate() {
		return taxRate;
	}

}
