// Replacement of another app's code (mpscmm/msbd tax and amount algorithm): recalculates the price and
// amount fields of bill entry rows after one field (price, tax-inclusive price or tax rate) changed.
// Fields: price, priceandtax, taxrate (percent, else taxrateid.taxrate), qty, discounttype ("A"/"PERCENT":
// discountrate is a percentage, "B": a discount per unit), discountrate; head: exchangerate, istax,
// currency.amtprecision / priceprecision. Results: price, priceandtax, actualprice, actualtaxprice,
// amount, taxamount, amountandtax, discountamount, curamount, curtaxamount, curamountandtax, and
// deductiblerate when the tax rate changed.
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AlgorithmHelper {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

	/** Entry id -> recalculated field values, for each given entry row. */
	public static Map<Long, Map<String, Object>> batchEntryCalculate(String entityNumber,
			Map<Long, DynamicObject> entries, String changedField) {
		Map<Long, Map<String, Object>> results = new HashMap<>(entries.size());
		for (Map.Entry<Long, DynamicObject> entry : entries.entrySet()) {
			results.put(entry.getKey(), calculate(entry.getValue(), changedField));
		}
		return results;
	}

	/** Recalculated field values, one map per entry row in the given order. */
	public static List<Map<String, Object>> batchEntryCalculate(String entityNumber, List<DynamicObject> entries,
			String changedField) {
		List<Map<String, Object>> results = new ArrayList<>(entries.size());
		for (DynamicObject entry : entries) {
			results.add(calculate(entry, changedField));
		}
		return results;
	}

	private static Map<String, Object> calculate(DynamicObject entry, String changedField) {
		DynamicObject head = entry.getParent() instanceof DynamicObject ? (DynamicObject) entry.getParent() : null;
		int amtPrecision = precision(head, "amtprecision", 2);
		int pricePrecision = precision(head, "priceprecision", 6);
		BigDecimal rate = taxRate(entry).divide(HUNDRED, 10, RoundingMode.HALF_UP);
		BigDecimal qty = decimal(entry.get("qty"));
		BigDecimal exchangeRate = head == null || head.get("exchangerate") == null ? BigDecimal.ONE
				: decimal(head.get("exchangerate"));

		boolean fromTaxPrice;
		if ("priceandtax".equals(changedField)) {
			fromTaxPrice = true;
		} else if ("price".equals(changedField)) {
			fromTaxPrice = false;
		} else {
			// another field (the tax rate) changed: the price the bill is entered in stays
			fromTaxPrice = head != null && head.get("istax") != null ? head.getBoolean("istax")
					: entry.getBoolean("istax");
		}
		BigDecimal price;
		BigDecimal taxPrice;
		if (fromTaxPrice) {
			taxPrice = decimal(entry.get("priceandtax"));
			price = taxPrice.divide(BigDecimal.ONE.add(rate), pricePrecision, RoundingMode.HALF_UP);
		} else {
			price = decimal(entry.get("price"));
			taxPrice = price.multiply(BigDecimal.ONE.add(rate)).setScale(pricePrecision, RoundingMode.HALF_UP);
		}

		BigDecimal discount = decimal(entry.get("discountrate"));
		String discountType = entry.getString("discounttype");
		BigDecimal actualTaxPrice = taxPrice;
		if ("A".equals(discountType) || "PERCENT".equals(discountType)) {
			actualTaxPrice = taxPrice.multiply(BigDecimal.ONE.subtract(discount.divide(HUNDRED, 10, RoundingMode.HALF_UP)));
		} else if ("B".equals(discountType)) {
			actualTaxPrice = taxPrice.subtract(discount);
		}
		actualTaxPrice = actualTaxPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
		BigDecimal actualPrice = actualTaxPrice.divide(BigDecimal.ONE.add(rate), pricePrecision, RoundingMode.HALF_UP);

		BigDecimal amountAndTax = actualTaxPrice.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
		BigDecimal amount = amountAndTax.divide(BigDecimal.ONE.add(rate), amtPrecision, RoundingMode.HALF_UP);
		BigDecimal taxAmount = amountAndTax.subtract(amount);
		BigDecimal discountAmount = taxPrice.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP)
				.subtract(amountAndTax);
		BigDecimal curAmountAndTax = amountAndTax.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
		BigDecimal curAmount = amount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);

		Map<String, Object> values = new HashMap<>(16);
		values.put("price", price);
		values.put("priceandtax", taxPrice);
		values.put("actualprice", actualPrice);
		values.put("actualtaxprice", actualTaxPrice);
		values.put("amount", amount);
		values.put("taxamount", taxAmount);
		values.put("amountandtax", amountAndTax);
		values.put("discountamount", discountAmount);
		values.put("curamount", curAmount);
		values.put("curtaxamount", curAmountAndTax.subtract(curAmount));
		values.put("curamountandtax", curAmountAndTax);
		if (!"price".equals(changedField) && !"priceandtax".equals(changedField)) {
			// a VAT invoice's tax is deductible at the tax rate
			values.put("deductiblerate", taxRate(entry));
		}
		return values;
	}

	private static BigDecimal taxRate(DynamicObject entry) {
		Object rate = entry.get("taxrate");
		if (rate == null && entry.getDynamicObject("taxrateid") != null) {
			rate = entry.getDynamicObject("taxrateid").get("taxrate");
		}
		if (rate instanceof DynamicObject) {
			rate = ((DynamicObject) rate).get("taxrate");
		}
		return decimal(rate);
	}

	private static int precision(DynamicObject head, String field, int defaultValue) {
		DynamicObject currency = head == null ? null : head.getDynamicObject("currency");
		if (currency == null || currency.get(field) == null) {
			return defaultValue;
		}
		return currency.getInt(field);
	}

	private static BigDecimal decimal(Object value) {
		return DynamicObject.toBigDecimal(value);
	}
}
