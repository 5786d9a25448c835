/*
 * Recomputes the money fields of one bill entry from a base-currency amount. The amount is
 * converted into the settlement currency, tax and totals are added, unit prices are backed out by
 * quantity and discount, and the base-currency tax is converted back. Callers first configure the
 * instance through setHasTax, seCurrencyInfo and setExrateInfo, and the private conversion and
 * pricing helpers read those values as shared state. setAmountInfo then writes the results into
 * the entry, while calculateAmountInfo returns the same values in a map. The static select-field
 * builders list the head and billentry fields this arithmetic touches, and amtExchange converts a
 * cost with the same stored rate.
 */
package kd.scmc.ism.business.actprice.recal;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.helper.CurrencyHelper;
import kd.scmc.ism.common.model.entity.actualprice.AcutalPriceCoupleInfo;

public class EntryAlgoritmCaculator {

	/**
	 * Only DIRECT_QUTATION is ever compared against quoteType; any other quoteType value falls
	 * through to the indirect branch of the two exchange helpers.
	 */
	private static final String DIRECT_QUTATION = "0";
	private static final String INDIRECT_QUTATION = "1";
    private static final BigDecimal ONEHUNDRED = new BigDecimal("100.0");

	/**
	 * When true, the tax-inclusive price is derived from the tax-inclusive total and the net price
	 * is backed out of it; when false, the net price comes from the net amount and the
	 * tax-inclusive price is built from it.
	 */
	private boolean isHasTax = true;
	/**
	 * Scale used for every unit price and actual price result; the amount precisions below are
	 * used for totals instead.
	 */
	private int settleCurPrcPre = 10;
	private int settleCurAmtPre = 10;
	private long baseCurId;
	private int baseCurAmtPre = 10;
	private String quoteType = DIRECT_QUTATION;
    /**
     * With the default rate of 1, both calExratePos and calExrateNeg return their input unchanged,
     * so no conversion happens until setExrateInfo supplies another rate.
     */
    private BigDecimal exrate = BigDecimal.ONE;
 
	private static final String[] DECLARE_HEAD_FIELDS = {
			"currency",
			"exratetable",
			"settlecurrency",
			"exratedate",
			"quotation",
			"exchangerate",
			"istax",
			"billtype"
	};
	private static final String[] DECLARE_ENTRY_FIELDS = {
	        "materialmasterid",
	        "qty",
	        "unit",
	        "baseqty",
			"baseunit",
			"taxrate",
			"price",
			"priceandtax",
			"actualprice",
			"actualtaxprice",
			"discounttype",
			"discountrate",
			"discountamount",
			"amount",
			"amountandtax",
			"taxamount",
			"curamount",
			"curtaxamount",
			"curamountandtax"
	};
	
	/**
	 * Head fields are added as they are and entry fields get the "billentry." prefix, plus both id
	 * columns. The HashSet drops duplicates, and the later comma join has no fixed order.
	 */
	private static Set<String> getSelectFields(){
		Set<String> allFields = new HashSet<String>(Arrays.asList(DECLARE_HEAD_FIELDS));
		
		for (String entryField : DECLARE_ENTRY_FIELDS) {
			allFields.add("billentry."+ entryField);
		}
		
		allFields.add("id");
		allFields.add("billentry.id");
		
		return allFields;
	}
	
	/**
	 * Purchase-in queries also need the inter-cost, deductible and taxpayer fields that
	 * setAmountInfo reads or writes when isPurIn is true.
	 */
	public static String getPurinBillSelectFields() {
		Set<String> allFields = getSelectFields();

		allFields.add("billentry.intercostamt");
		allFields.add("billentry.curdeductibleamt");
		allFields.add("billentry.taxpayertype");
		allFields.add("billentry.deductiblerate");
		allFields.add("invoicebiztype");
		
		return String.join(",",allFields);
	}
	
	public static String getSalOutBillSelectFields() {
		Set<String> allFields = getSelectFields();
		return String.join(",",allFields);
	}
	
	public void setHasTax(boolean hasTax) {
		this.isHasTax = hasTax;
	}
	
	/**
	 * Settlement precision rounds amount and tax, base precision rounds curAmount and curTax, and
	 * baseCurId lets amtExchange skip conversion. Call this before setAmountInfo, or the default
	 * precision of 10 is used.
	 */
	public void seCurrencyInfo(DynamicObject settleCurrency, DynamicObject baseCurrency) {
		this.settleCurAmtPre = settleCurrency.getInt("amtprecision");
		this.baseCurId = baseCurrency.getLong("id");
		this.baseCurAmtPre = baseCurrency.getInt("amtprecision");
	}
	
	public void setExrateInfo(String quoteType, BigDecimal exrate) {
		this.quoteType = quoteType;
		this.exrate = exrate;
	}

	/**
	 * Every derived field is written back into the entry, in an order where each step feeds the
	 * next: amount, tax, totals, the deductible amount for purchase-in, prices, discount and
	 * actual prices. The qty, taxrate, discounttype and discountrate fields are read from the
	 * entry, and null numbers count as zero.
	 */
	public void setAmountInfo(DynamicObject entry,BigDecimal curAmountValue,boolean isPurIn) {
		// A null input gives zero; otherwise the value is rounded half-up to the base-currency
		// amount precision before any conversion.
		BigDecimal curAmount = (curAmountValue == null)? BigDecimal.ZERO : curAmountValue.setScale(baseCurAmtPre,BigDecimal.ROUND_HALF_UP);
		entry.set("curamount",curAmount);
		
		if (isPurIn) {
			entry.set("intercostamt",curAmount);
		}

		BigDecimal qty = getNullToZero(entry,"qty");
		BigDecimal taxRate = getNullToZero(entry,"taxrate");
		// The tax rate is a percentage, and dividing by 100 with two extra decimals keeps it
		// exact: taxrate 13 gives 0.13 and taxRateHundredOne 1.13.
		BigDecimal taxRateHundred = taxRate.divide(ONEHUNDRED,taxRate.scale() + 2,BigDecimal.ROUND_HALF_UP);
		BigDecimal taxRateHundredOne = taxRateHundred.add(BigDecimal.ONE);
        String discountType = entry.getString("discounttype");
        BigDecimal discountRate = getNullToZero(entry,"discountrate");
		
		// 金额
		BigDecimal amount = calExratePos(curAmount,settleCurAmtPre);
		// The settlement amount comes from calExratePos. For example, curAmount 700 under a direct
		// quotation at rate 7 gives 100.
		entry.set("amount",amount);
		
		// 税额
		BigDecimal tax = BigDecimal.ZERO;
		// Tax stays zero if either the amount or the rate is zero; otherwise amount 100 at 0.13
		// gives 13.00 at settlement precision.
		if (!(amount.compareTo(BigDecimal.ZERO) == 0 || taxRate.compareTo(BigDecimal.ZERO) == 0)) {
			tax = amount.multiply(taxRateHundred).setScale(settleCurAmtPre,BigDecimal.ROUND_HALF_UP);

		}
		entry.set("taxamount",tax);
		
		// 本币税额
		BigDecimal curTax = calExrateNeg(tax,baseCurAmtPre);
		// Tax is converted back into the base currency in the opposite direction, so 13 at direct
		// rate 7 becomes 91.
		entry.set("curtaxamount",curTax);

		// 价税合计
		BigDecimal amountAndTax = amount.add(tax);
		entry.set("amountandtax",amountAndTax);

		// 本币价税合计
		BigDecimal curTaxAmount = curAmount.add(curTax);
		entry.set("curamountandtax",curTaxAmount);
		
		// 本币可抵扣金额
		if (isPurIn) {
			// intercostamt was set to curAmount at the top of this method, so the deductible
			// amount works out to curamountandtax minus curAmount, which is the base-currency tax.
			BigDecimal interCostAmt = getNullToZero(entry,"intercostamt");
			// 可抵扣金额=本币价税合计-intercostamt
			BigDecimal curReductAmt = curTaxAmount.subtract(interCostAmt);
			entry.set("curdeductibleamt",curReductAmt);
		}

		BigDecimal taxPrice = BigDecimal.ZERO;
		BigDecimal price = BigDecimal.ZERO;
		// 单价
		if (isHasTax) {
			// For example, qty 10 with total 113 and no discount gives priceandtax 11.3, and
			// dividing by 1.13 gives price 10.
			taxPrice = calPriceByAmount(qty,discountType,discountRate,amountAndTax);
			entry.set("priceandtax",taxPrice);
			
			price = taxPrice.divide(taxRateHundredOne,settleCurPrcPre,BigDecimal.ROUND_HALF_UP);
			entry.set("price",price);

		} else {
			// The net price comes from the net amount, and the tax-inclusive price is then built
			// by multiplying by 1 plus the rate.
			price = calPriceByAmount(qty,discountType,discountRate,amount);
			entry.set("price", price);

			// 含税单价
			taxPrice = price.multiply(taxRateHundredOne).setScale(settleCurPrcPre, BigDecimal.ROUND_HALF_UP);
			entry.set("priceandtax", taxPrice);
		}
		// 折扣 金额
		BigDecimal discountAmt = BigDecimal.ZERO;
		// Type A treats discountrate as a percent of the tax-inclusive price times qty, in both
		// tax modes. Types B and C treat it as a per-unit amount, and that product is not rounded.
		if ("A".equals(discountType)) {
            // 折扣率折扣
			discountAmt = taxPrice.multiply(qty).multiply(discountRate.divide(ONEHUNDRED,discountRate.scale() + 2,BigDecimal.ROUND_HALF_UP)).setScale(settleCurAmtPre,BigDecimal.ROUND_HALF_UP);
		} else if ("B".equals(discountType) || "C".equals(discountType)) {
            discountAmt = qty.multiply(discountRate);
		}
		entry.set("discountamount",discountAmt);

		// The actual prices are plain totals divided by quantity only when there is a discount and
		// a quantity. Otherwise they repeat the unit prices computed above, which also covers qty
		// 0, where division is impossible.
		if (!(BigDecimal.ZERO.compareTo(discountRate) == 0 || BigDecimal.ZERO.compareTo(qty) == 0)){
			// 实际单价=金额/数量
			entry.set("actualprice",amount.divide(qty,settleCurPrcPre,BigDecimal.ROUND_HALF_UP));
			// 实际含税单价=价税合计/数量
			entry.set("actualtaxprice",amountAndTax.divide(qty,settleCurPrcPre,BigDecimal.ROUND_HALF_UP));
		}else {
			// 实际单价=单价
			entry.set("actualprice",price);
			// 实际含税单价= 含税单价
			entry.set("actualtaxprice",taxPrice);
		}
	}
	
    /**
     * Reverses the discount to find a list price from a total. A zero quantity gives zero. For
     * type A with rate 10, amount 90 and qty 10, the result is 90 / (10 × 0.9) = 10. Rate 100 or
     * amount 0 gives zero. For types B and C, the per-unit discount is added back to amount / qty.
     * Any other type uses plain amount / qty.
     */
    private BigDecimal calPriceByAmount(BigDecimal qty,String discountType,BigDecimal discountRate,BigDecimal amount) {
   		BigDecimal price = BigDecimal.ZERO;
		
		if (BigDecimal.ZERO.compareTo(qty) != 0) {
            if ("A".equals(discountType)) {
                // 折扣率折扣
                if(!(discountRate.compareTo(ONEHUNDRED) == 0 || amount.compareTo(BigDecimal.ZERO) == 0)) {
                	if (discountRate.compareTo(BigDecimal.ZERO) == 0) {
                		price = amount.divide(qty,settleCurPrcPre,BigDecimal.ROUND_HALF_UP);
                	}else {
                		BigDecimal discountHundred = BigDecimal.ONE.subtract(discountRate.divide(ONEHUNDRED,discountRate.scale() + 2,BigDecimal.ROUND_HALF_UP));
                		price = amount.divide(qty.multiply(discountHundred),settleCurPrcPre,BigDecimal.ROUND_HALF_UP);

                	}
                }
            } else if ("B".equals(discountType) || "C".equals(discountType)) {
 				if (amount.compareTo(BigDecimal.ZERO) != 0) {
                	price = amount.divide(qty,settleCurPrcPre,BigDecimal.ROUND_HALF_UP);
                    // 单价=金额/数量+折扣
    				price = price.add(discountRate);
 				}
            } else {
 				if (amount.compareTo(BigDecimal.ZERO) != 0) {
                 	price = amount.divide(qty,settleCurPrcPre,BigDecimal.ROUND_HALF_UP);
 				}
            }
		}
		
		return price;
	}
    
	/**
	 * Converts base-currency money into the settlement currency. A direct quotation divides by the
	 * rate and any other quotation multiplies; both round half-up to the given precision. Zero and
	 * a rate of 1 return the input as is.
	 */
	private BigDecimal calExratePos(BigDecimal amount,int precision) {
		if (BigDecimal.ONE.compareTo(exrate) == 0) {
			return amount;
		}
		
		if (BigDecimal.ZERO.compareTo(amount) == 0) { 
			return amount;
		}

		// 直接汇率
		if (DIRECT_QUTATION.equals(quoteType)) {
			return amount.divide(exrate,precision,BigDecimal.ROUND_HALF_UP);
		}

		// 间接汇率
		return amount.multiply(exrate).setScale(precision,BigDecimal.ROUND_HALF_UP);

	}
	
	/**
	 * This is the inverse of calExratePos, used to turn settlement tax into base-currency tax: a
	 * direct quotation multiplies by the rate and any other quotation divides.
	 */
	private BigDecimal calExrateNeg(BigDecimal amount,int precision) {
		if (BigDecimal.ONE.compareTo(exrate) == 0) {
			return amount;
		}
		
		if (BigDecimal.ZERO.compareTo(amount) == 0) { 
			return amount;
		}

		// 直接汇率
		if (DIRECT_QUTATION.equals(quoteType)) {
			return amount.multiply(exrate).setScale(precision,BigDecimal.ROUND_HALF_UP);
		}

		// 间接汇率
		return amount.divide(exrate,precision,BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * Runs the same arithmetic as setAmountInfo but only reads the entry and returns the field
	 * values keyed by field name. The deductible amount subtracts curAmount directly, because
	 * intercostamt is not written to the entry here.
	 */
	public Map<String, Object> calculateAmountInfo(DynamicObject entry,BigDecimal curAmountValue,boolean isPurIn) {
		Map<String, Object> result = new HashMap<>(16);
		
		BigDecimal curAmount = (curAmountValue == null)? BigDecimal.ZERO : curAmountValue.setScale(baseCurAmtPre,BigDecimal.ROUND_HALF_UP);
		result.put("curamount",curAmount);
		
		if (isPurIn) {
			result.put("intercostamt",curAmount);
		}

		BigDecimal qty = getNullToZero(entry,"qty");
		BigDecimal taxRate = getNullToZero(entry,"taxrate");
		BigDecimal taxRateHundred = taxRate.divide(ONEHUNDRED,taxRate.scale() + 2,BigDecimal.ROUND_HALF_UP);
		BigDecimal taxRateHundredOne = taxRateHundred.add(BigDecimal.ONE);
        String discountType = entry.getString("discounttype");
        BigDecimal discountRate = getNullToZero(entry,"discountrate");
		
		// 金额
		BigDecimal amount = calExratePos(curAmount,settleCurAmtPre);
		result.put("amount",amount);
		
		// 税额
		BigDecimal tax = BigDecimal.ZERO;
		if (!(amount.compareTo(BigDecimal.ZERO) == 0 || taxRate.compareTo(BigDecimal.ZERO) == 0)) {
			tax = amount.multiply(taxRateHundred).setScale(settleCurAmtPre,BigDecimal.ROUND_HALF_UP);

		}
		result.put("taxamount",tax);
		
		// 本币税额
		BigDecimal curTax = calExrateNeg(tax,baseCurAmtPre);
		result.put("curtaxamount",curTax);

		// 价税合计
		BigDecimal amountAndTax = amount.add(tax);
		result.put("amountandtax",amountAndTax);

		// 本币价税合计
		BigDecimal curTaxAmount = curAmount.add(curTax);
		result.put("curamountandtax",curTaxAmount);
		
		// 本币可抵扣金额
		if (isPurIn) {
			BigDecimal interCostAmt = curAmount;
			// 可抵扣金额=本币价税合计-intercostamt
			BigDecimal curReductAmt = curTaxAmount.subtract(interCostAmt);
			result.put("curdeductibleamt",curReductAmt);
		}

		BigDecimal taxPrice = BigDecimal.ZERO;
		BigDecimal price = BigDecimal.ZERO;
		// 单价
		if (isHasTax) {
			taxPrice = calPriceByAmount(qty,discountType,discountRate,amountAndTax);
			result.put("priceandtax",taxPrice);
			
			price = taxPrice.divide(taxRateHundredOne,settleCurPrcPre,BigDecimal.ROUND_HALF_UP);
			result.put("price",price);

		} else {
			price = calPriceByAmount(qty,discountType,discountRate,amount);
			result.put("price", price);

			// 含税单价
			taxPrice = price.multiply(taxRateHundredOne).setScale(settleCurPrcPre, BigDecimal.ROUND_HALF_UP);
			result.put("priceandtax", taxPrice);
		}
		// 折扣 金额
		BigDecimal discountAmt = BigDecimal.ZERO;
		if ("A".equals(discountType)) {
            // 折扣率折扣
			discountAmt = taxPrice.multiply(qty).multiply(discountRate.divide(ONEHUNDRED,discountRate.scale() + 2,BigDecimal.ROUND_HALF_UP)).setScale(settleCurAmtPre,BigDecimal.ROUND_HALF_UP);
		} else if ("B".equals(discountType) || "C".equals(discountType)) {
            discountAmt = qty.multiply(discountRate);
		}
		result.put("discountamount",discountAmt);

		if (!(BigDecimal.ZERO.compareTo(discountRate) == 0 || BigDecimal.ZERO.compareTo(qty) == 0)){
			// 实际单价=金额/数量
			result.put("actualprice",amount.divide(qty,settleCurPrcPre,BigDecimal.ROUND_HALF_UP));
			// 实际含税单价=价税合计/数量
			result.put("actualtaxprice",amountAndTax.divide(qty,settleCurPrcPre,BigDecimal.ROUND_HALF_UP));
		}else {
			// 实际单价=单价
			result.put("actualprice",price);
			// 实际含税单价= 含税单价
			result.put("actualtaxprice",taxPrice);
		}
		
		return result;
	}
	
	/**
	 * A cost already in the base currency is returned unchanged. Any other currency is converted
	 * by CurrencyHelper with the quotation type and rate stored by setExrateInfo.
	 */
	public BigDecimal amtExchange(AcutalPriceCoupleInfo coupleInfo) {
		
		BigDecimal actCost = coupleInfo.getActCost();
		long currencyId = coupleInfo.getCurrencyId();
		if (currencyId == baseCurId) {
			return actCost;
		}
		
		return CurrencyHelper.exrateExchange(actCost,quoteType,exrate);
	}

	/**
	 * Missing decimal fields read as zero, which lets the arithmetic above run without null
	 * checks.
	 */
	public BigDecimal getNullToZero(DynamicObject entry,String key) {
		
		BigDecimal value = entry.getBigDecimal(key);
		if (value == null) {
			return BigDecimal.ZERO;
		}
		
		return value;
	}
}
