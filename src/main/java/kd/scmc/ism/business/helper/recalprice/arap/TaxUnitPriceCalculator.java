/*
 * Derives every price and amount from the tax-inclusive unit price, reusing the fields and helpers
 * of UnitPriceCalculator.
 */
package kd.scmc.ism.business.helper.recalprice.arap;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 以含税单价为基准的价格金额计算：由含税单价、数量、税率、折扣得到单价、价税合计、税额与金额
 */
public class TaxUnitPriceCalculator extends UnitPriceCalculator {

	/**
	 * @param qty          数量
	 * @param taxUnitPrice 含税单价
	 * @param taxRate      税率（%）
	 * @param discountMode 折扣方式
	 * @param discountRate 折扣率（%）或单位折扣额
	 * @param precision    金额精度
	 */
	public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int precision) {
		// The parent gets a zero unit price because calculate derives it. A null tax-inclusive
		// price counts as zero.
		super(qty, BigDecimal.ZERO, taxRate, discountMode, discountRate, precision);
		this.taxunitprice = nullToZero(taxUnitPrice);
	}

	@Override
	public void calculate() {
		BigDecimal rateOne = BigDecimal.ONE.add(getRate());
		unitprice = taxunitprice.divide(rateOne, PRICE_PRECISION, RoundingMode.HALF_UP);
		acttaxunitprice = discount(taxunitprice);

		pricetaxtotal = acttaxunitprice.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
		// Tax is taken out of the rounded total and the amount is the remainder, so amount plus
		// tax always equals the total. If getRate() returns 0.13, a total of 226.00 gives a tax of
		// 26.00 and an amount of 200.00.
		tax = pricetaxtotal.multiply(getRate()).divide(rateOne, precision, RoundingMode.HALF_UP);
		amount = pricetaxtotal.subtract(tax);

		// A zero quantity would divide by zero, so in that case the actual unit price comes from
		// the discounted tax-inclusive price.
		if (qty.signum() != 0) {
			actunitprice = amount.divide(qty, PRICE_PRECISION, RoundingMode.HALF_UP);
		} else {
			actunitprice = acttaxunitprice.divide(rateOne, PRICE_PRECISION, RoundingMode.HALF_UP);
		}
		// The discount is the undiscounted total minus the discounted total, both rounded to the
		// amount precision.
		discountamount = taxunitprice.multiply(qty).setScale(precision, RoundingMode.HALF_UP).subtract(pricetaxtotal);
	}
}
