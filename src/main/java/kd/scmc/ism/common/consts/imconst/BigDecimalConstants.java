/*
 * Shared BigDecimal constants. The private constructor prevents instances.
 */
package kd.scmc.ism.common.consts.imconst;

import java.math.BigDecimal;

/**
 * 常用数值常量
 */
public class BigDecimalConstants {

	// 一百，百分比换算用
	public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

	private BigDecimalConstants() {}
}
