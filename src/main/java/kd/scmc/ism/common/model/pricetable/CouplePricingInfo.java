/*
 * Pricing result backed by a price table row, which SettlePriceTableSubEntry reads to copy rule,
 * rule entry and addition fields into detail rows. One builder keeps a settlement entry and starts
 * with zeroed pricing. The other takes currency, unit and prices straight from the row.
 */
package kd.scmc.ism.common.model.pricetable;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;

/**
 * 内部交易价格表-价格来源为结算价格
 * 
 */
public class CouplePricingInfo extends PricingInfo {

	private SettleBillEntryModel entryModel;

	private DynamicObject priceTableInfo;

	protected CouplePricingInfo() {

	}

	/**
	 * Currency, unit, both prices and cost price start at zero, and the row's price source is kept
	 * as is.
	 */
	public static CouplePricingInfo build(DynamicObject priceTableInfo, SettleBillEntryModel entryModel) {
		CouplePricingInfo pricingInfo = new CouplePricingInfo();
		pricingInfo.priceTableInfo = priceTableInfo;
		pricingInfo.entryModel = entryModel;
		pricingInfo.init(priceTableInfo);
		return pricingInfo;
	}

	public static CouplePricingInfo build(DynamicObject priceTableInfo) {
		CouplePricingInfo pricingInfo = new CouplePricingInfo();
		pricingInfo.priceTableInfo = priceTableInfo;
		String settleSource = priceTableInfo.getString("settlepricesrc");
		// Any source other than "acp", including null, is stored as "cpp". Cost price is not set
		// on this path and stays null.
		if (!"acp".equals(settleSource)) {
			settleSource = "cpp";
		}
		pricingInfo.setPricingInfo(settleSource, priceTableInfo.getLong("currency"), priceTableInfo.getLong("unit"),
				priceTableInfo.getBigDecimal("price"), priceTableInfo.getBigDecimal("taxandprice"));
		return pricingInfo;
	}

	private void init(DynamicObject priceTableInfo) {
		setPricingInfo(priceTableInfo.getString("settlepricesrc"), 0L, 0L, BigDecimal.ZERO, BigDecimal.ZERO);
		// 初始成本价
		setCostPricing(BigDecimal.ZERO);
	}

	public SettleBillEntryModel getEntryModel() {
		return this.entryModel;
	}

	public DynamicObject getPriceTableInfo() {
		return priceTableInfo;
	}

	public void setPriceTableInfo(DynamicObject priceTableInfo) {
		this.priceTableInfo = priceTableInfo;
	}

}
