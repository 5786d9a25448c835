/*
 * Computes a line's tax-inclusive unit price, discounted prices, amount, tax, price-tax total and
 * discount amount from a tax-exclusive unit price, a quantity, a tax rate in percent and a
 * discount mode. The constructor only stores the inputs and turns null numbers into zero.
 * calculate() must run before the getters are read, or they return the zero defaults. Prices are
 * kept at 10 decimals and money at the caller's precision, and every step rounds half up.
 */
package kd.scmc.ism.business.helper.recalprice.arap;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 以单价（不含税）为基准的价格金额计算：由单价、数量、税率、折扣得到含税单价、金额、税额与价税合计
 * <p>
 * 折扣方式：A-折扣率（%）；B、C-单位折扣额；其余为无折扣
 * </p>
 */
public class UnitPriceCalculator implements IPriceCalculate {

	protected static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

	/**
	 * 单价精度
	 */
	protected static final int PRICE_PRECISION = 10;

	protected final BigDecimal qty;

	protected final BigDecimal taxRate;

	protected final String discountMode;

	protected final BigDecimal discountRate;

	/**
	 * 金额精度
	 */
	protected final int precision;

	/**
	 * Holds the constructor's price from the start. Every other result field stays zero until
	 * calculate() runs.
	 */
	protected BigDecimal unitprice = BigDecimal.ZERO;

	protected BigDecimal taxunitprice = BigDecimal.ZERO;

	protected BigDecimal actunitprice = BigDecimal.ZERO;

	protected BigDecimal acttaxunitprice = BigDecimal.ZERO;

	protected BigDecimal amount = BigDecimal.ZERO;

	protected BigDecimal tax = BigDecimal.ZERO;

	protected BigDecimal pricetaxtotal = BigDecimal.ZERO;

	protected BigDecimal discountamount = BigDecimal.ZERO;

	/**
	 * @param qty          数量
	 * @param unitPrice    单价
	 * @param taxRate      税率（%）
	 * @param discountMode 折扣方式
	 * @param discountRate 折扣率（%）或单位折扣额
	 * @param precision    金额精度
	 */
	public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int precision) {
		this.qty = nullToZero(qty);
		this.unitprice = nullToZero(unitPrice);
		this.taxRate = nullToZero(taxRate);
		this.discountMode = discountMode;
		this.discountRate = nullToZero(discountRate);
		this.precision = precision;
	}

	@Override
	public void calculate() {
		BigDecimal rate = getRate();
		// The tax-inclusive price uses the undiscounted price, while amount and tax below use the
		// discounted one.
		taxunitprice = unitprice.multiply(BigDecimal.ONE.add(rate)).setScale(PRICE_PRECISION, RoundingMode.HALF_UP);
		actunitprice = discount(unitprice);

		// Example at precision 2 with price 100, qty 3, rate 13 and mode A with 10: actunitprice
		// is 90, amount 270.00, tax 35.10 and total 305.10.
		amount = actunitprice.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
		tax = amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
		// The total adds amount and tax after both are rounded, so amount + tax always equals it
		// exactly.
		pricetaxtotal = amount.add(tax);

		// The actual tax-inclusive price is worked back from the rounded total (305.10 / 3 =
		// 101.7000000000), so price times qty matches it. A zero quantity would make divide throw
		// ArithmeticException, so that case builds the price from actunitprice instead.
		if (qty.signum() != 0) {
			acttaxunitprice = pricetaxtotal.divide(qty, PRICE_PRECISION, RoundingMode.HALF_UP);
		} else {
			acttaxunitprice = actunitprice.multiply(BigDecimal.ONE.add(rate)).setScale(PRICE_PRECISION,
					RoundingMode.HALF_UP);
		}
		// This is the undiscounted amount minus the discounted one, each rounded to money
		// precision. In the example it is 300.00 - 270.00 = 30.00.
		discountamount = unitprice.multiply(qty).setScale(precision, RoundingMode.HALF_UP).subtract(amount);
	}

	/**
	 * 税率的小数形式，如 13 得到 0.13
	 */
	protected BigDecimal getRate() {
		// Dividing by 100 with two more decimals than the input keeps the result exact: 13 gives
		// 0.13 and 13.5 gives 0.135.
		return taxRate.divide(ONE_HUNDRED, taxRate.scale() + 2, RoundingMode.HALF_UP);
	}

	/**
	 * 折扣后的单价
	 */
	protected BigDecimal discount(BigDecimal price) {
		BigDecimal actPrice = price;
		// The constant-first equals makes a null mode mean no discount. In mode A, 10 gives the
		// factor 0.90. Modes B and C subtract discountRate from each unit, so 100 minus 5 gives
		// 95.
		if ("A".equals(discountMode)) {
			BigDecimal discount = BigDecimal.ONE
					.subtract(discountRate.divide(ONE_HUNDRED, discountRate.scale() + 2, RoundingMode.HALF_UP));
			actPrice = price.multiply(discount);
		} else if ("B".equals(discountMode) || "C".equals(discountMode)) {
			actPrice = price.subtract(discountRate);
		}
		return actPrice.setScale(PRICE_PRECISION, RoundingMode.HALF_UP);
	}

	protected static BigDecimal nullToZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	@Override
	public BigDecimal getUnitprice() {
		return unitprice;
	}

	@Override
	public BigDecimal getTaxunitprice() {
		return taxunitprice;
	}

	@Override
	public BigDecimal getActunitprice() {
		return actunitprice;
	}

	@Override
	public BigDecimal getActtaxunitprice() {
		return acttaxunitprice;
	}

	@Override
	public BigDecimal getAmount() {
		return amount;
	}

	@Override
	public BigDecimal getTax() {
		return tax;
	}

	@Override
	public BigDecimal getPricetaxtotal() {
		return pricetaxtotal;
	}

	@Override
	public BigDecimal getDiscountamount() {
		return discountamount;
	}
}
