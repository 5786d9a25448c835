/*
 * Wraps another price calculator and adds the local-currency amount, price-tax total and discount,
 * each being the transaction value times the exchange rate. All other getters pass straight
 * through to the wrapped calculator. Its values and the local values match only after calculate
 * has run.
 */
package kd.scmc.ism.business.helper.recalprice.arap;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 在原币计算的基础上，按汇率折算本位币金额（本位币 = 原币 × 汇率）
 */
public class PriceLocalCalculator implements IPriceCalculate {

	private final IPriceCalculate calculator;

	private final BigDecimal exchangeRate;

	/**
	 * 本位币金额精度
	 */
	private final int precision;

	/**
	 * The local values stay zero until calculate is called.
	 */
	private BigDecimal amountlocal = BigDecimal.ZERO;

	private BigDecimal pricetaxtotallocal = BigDecimal.ZERO;

	private BigDecimal discountamountlocal = BigDecimal.ZERO;

	/**
	 * @param calculator   原币计算
	 * @param exchangeRate 汇率，为空时按1处理
	 * @param precision    本位币金额精度
	 */
	public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int precision) {
		this.calculator = calculator;
		// A null rate is treated as 1, so the local values then equal the transaction values
		// rounded to the local precision.
		this.exchangeRate = exchangeRate == null ? BigDecimal.ONE : exchangeRate;
		this.precision = precision;
	}

	@Override
	public void calculate() {
		// The wrapped calculator runs first because the local values are derived from its results.
		calculator.calculate();
		amountlocal = toLocal(calculator.getAmount());
		pricetaxtotallocal = toLocal(calculator.getPricetaxtotal());
		discountamountlocal = toLocal(calculator.getDiscountamount());
	}

	private BigDecimal toLocal(BigDecimal value) {
		// Rounds half up to the local precision: 100.00 at a rate of 6.8321 gives 683.21, and
		// 0.005 at rate 1 with precision 2 gives 0.01.
		return value.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
	}

	/**
	 * 本位币金额
	 */
	public BigDecimal getAmountlocal() {
		return amountlocal;
	}

	/**
	 * 本位币价税合计
	 */
	public BigDecimal getPricetaxtotallocal() {
		return pricetaxtotallocal;
	}

	/**
	 * 本位币折扣额
	 */
	public BigDecimal getDiscountamountlocal() {
		return discountamountlocal;
	}

	@Override
	public BigDecimal getUnitprice() {
		return calculator.getUnitprice();
	}

	@Override
	public BigDecimal getTaxunitprice() {
		return calculator.getTaxunitprice();
	}

	@Override
	public BigDecimal getActunitprice() {
		return calculator.getActunitprice();
	}

	@Override
	public BigDecimal getActtaxunitprice() {
		return calculator.getActtaxunitprice();
	}

	@Override
	public BigDecimal getAmount() {
		return calculator.getAmount();
	}

	@Override
	public BigDecimal getTax() {
		return calculator.getTax();
	}

	@Override
	public BigDecimal getPricetaxtotal() {
		return calculator.getPricetaxtotal();
	}

	@Override
	public BigDecimal getDiscountamount() {
		return calculator.getDiscountamount();
	}
}
