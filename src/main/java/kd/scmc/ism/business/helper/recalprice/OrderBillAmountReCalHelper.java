/*
 * Recalculates an order's billentry rows with TaxAlgorithmForBotp, then sums the row amount, tax
 * and total into the header.
 */
package kd.scmc.ism.business.helper.recalprice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.business.helper.algorithm.TaxAlgorithmForBotp;

/**
 * 采购订单、销售订单金额重算
 */
public class OrderBillAmountReCalHelper {

	private OrderBillAmountReCalHelper() {
	}

	/**
	 * 重算订单分录（billentry）的价格金额，并汇总到单据头的金额、税额、价税合计
	 * 
	 * @param orderBill 订单
	 */
	public static void orderBillAmountReCal(DynamicObject orderBill) {
		// Rows are recalculated first so that the sums below use the fresh values.
		new TaxAlgorithmForBotp(orderBill).reCalFields();

		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAllAmount = BigDecimal.ZERO;
		DynamicObjectCollection entries = orderBill.getDynamicObjectCollection("billentry");
		// Null amounts count as zero, and a bill without entries gets header totals of zero.
		if (entries != null) {
			for (DynamicObject entry : entries) {
				totalAmount = totalAmount.add(nullToZero(entry.getBigDecimal("amount")));
				totalTaxAmount = totalTaxAmount.add(nullToZero(entry.getBigDecimal("taxamount")));
				totalAllAmount = totalAllAmount.add(nullToZero(entry.getBigDecimal("amountandtax")));
			}
		}
		// The header totals are always overwritten, whatever they held before.
		orderBill.set("totalamount", totalAmount);
		orderBill.set("totaltaxamount", totalTaxAmount);
		orderBill.set("totalallamount", totalAllAmount);
	}

	private static BigDecimal nullToZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
