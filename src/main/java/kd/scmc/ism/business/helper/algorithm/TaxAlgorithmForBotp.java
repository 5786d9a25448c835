/*
 * Recalculates prices and amounts on a bill's billentry rows by feeding each row to the same
 * calculators that ApBillAmountReCalHelper uses. It then converts the amount and the total to the
 * local currency with CurrencyHelper. Header settings are read once per call and shared by every
 * row. OrderBillAmountReCalHelper calls it before summing the header.
 */
package kd.scmc.ism.business.helper.algorithm;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.business.helper.CurrencyHelper;
import kd.scmc.ism.business.helper.recalprice.arap.IPriceCalculate;
import kd.scmc.ism.business.helper.recalprice.arap.TaxUnitPriceCalculator;
import kd.scmc.ism.business.helper.recalprice.arap.UnitPriceCalculator;

/**
 * 生成单据（物料分录 billentry）的价税重算
 * <p>
 * 含税（istax）时以含税单价为基准，否则以单价为基准，按数量、税率、折扣重算分录的单价、金额、税额、价税合计，
 * 并按汇率（quotation 为 1 时除以汇率，否则乘以汇率）折算本位币金额
 * </p>
 */
public class TaxAlgorithmForBotp {

	/**
	 * 未设置币别时的金额精度
	 */
	private static final int DEFAULT_PRECISION = 2;

	/**
	 * The bill is changed in place; every recalculation writes into its entries.
	 */
	private final DynamicObject bill;

	public TaxAlgorithmForBotp(DynamicObject bill) {
		this.bill = bill;
	}

	/**
	 * 重算所有分录
	 */
	public void reCalFields() {
		reCalFields(null);
	}

	/**
	 * 重算指定分录
	 * 
	 * @param entryIds 分录ID，为空时重算所有分录
	 */
	public void reCalFields(Set<Long> entryIds) {
		// A bill without billentry is left untouched.
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		if (entries == null) {
			return;
		}
		boolean isTax = bill.getBoolean("istax");
		String quotation = bill.getString("quotation");
		BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
		// Transaction amounts round to the settlement currency's precision and local amounts to
		// the currency field's precision. Each falls back to 2 when its currency is unset.
		int amtPrecision = getAmtPrecision(bill.getDynamicObject("settlecurrency"));
		int curAmtPrecision = getAmtPrecision(bill.getDynamicObject("currency"));

		for (DynamicObject entry : entries) {
			// A null set means every entry is recalculated; an empty set means none is.
			if (entryIds != null && !entryIds.contains(entry.getLong("id"))) {
				continue;
			}
			reCalEntry(entry, isTax, quotation, exchangeRate, amtPrecision, curAmtPrecision);
		}
	}

	private static void reCalEntry(DynamicObject entry, boolean isTax, String quotation, BigDecimal exchangeRate,
			int amtPrecision, int curAmtPrecision) {
		BigDecimal qty = entry.getBigDecimal("qty");
		BigDecimal taxRate = entry.getBigDecimal("taxrate");
		String discountType = entry.getString("discounttype");
		BigDecimal discountRate = entry.getBigDecimal("discountrate");

		IPriceCalculate calculator = null;
		if (isTax) {
			calculator = new TaxUnitPriceCalculator(qty, entry.getBigDecimal("priceandtax"), taxRate, discountType,
					discountRate, amtPrecision);
		} else {
			calculator = new UnitPriceCalculator(qty, entry.getBigDecimal("price"), taxRate, discountType,
					discountRate, amtPrecision);
		}
		calculator.calculate();

		// All price fields are written back, so whichever price was not the base is replaced by
		// the value derived from the other.
		entry.set("price", calculator.getUnitprice());
		entry.set("priceandtax", calculator.getTaxunitprice());
		entry.set("actualprice", calculator.getActunitprice());
		entry.set("actualtaxprice", calculator.getActtaxunitprice());
		entry.set("amount", calculator.getAmount());
		entry.set("taxamount", calculator.getTax());
		entry.set("amountandtax", calculator.getPricetaxtotal());
		entry.set("discountamount", calculator.getDiscountamount());

		// 本位币
		BigDecimal curAmount = CurrencyHelper.exrateExchange(calculator.getAmount(), quotation, exchangeRate,
				curAmtPrecision);
		BigDecimal curAmountAndTax = CurrencyHelper.exrateExchange(calculator.getPricetaxtotal(), quotation,
				exchangeRate, curAmtPrecision);
		entry.set("curamount", curAmount);
		// Local tax is the local total minus the local amount, so the three local fields always
		// add up. For example, a local amount of 683.21 and a local total of 772.03 give a tax of
		// 88.82.
		entry.set("curtaxamount", curAmountAndTax.subtract(curAmount));
		entry.set("curamountandtax", curAmountAndTax);
	}

	/**
	 * A null currency gives DEFAULT_PRECISION; otherwise its amtprecision is used as stored.
	 */
	private static int getAmtPrecision(DynamicObject currency) {
		if (currency == null) {
			return DEFAULT_PRECISION;
		}
		return currency.getInt("amtprecision");
	}
}
