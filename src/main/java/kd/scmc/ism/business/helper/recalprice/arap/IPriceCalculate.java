package kd.scmc.ism.business.helper.recalprice.arap;

import java.math.BigDecimal;

/**
 * 财务应收应付单分录的价格金额计算
 */
public interface IPriceCalculate {

	/**
	 * 计算；取值前必须先调用
	 */
	void calculate();

	/**
	 * 单价
	 */
	BigDecimal getUnitprice();

	/**
	 * 含税单价
	 */
	BigDecimal getTaxunitprice();

	/**
	 * 实际单价（折扣后）
	 */
	BigDecimal getActunitprice();

	/**
	 * 实际含税单价（折扣后）
	 */
	BigDecimal getActtaxunitprice();

	/**
	 * 金额（不含税）
	 */
	BigDecimal getAmount();

	/**
	 * 税额
	 */
	BigDecimal getTax();

	/**
	 * 价税合计
	 */
	BigDecimal getPricetaxtotal();

	/**
	 * 折扣额
	 */
	BigDecimal getDiscountamount();
}
