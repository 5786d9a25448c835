/*
 * Parses the configured constant text into a BigDecimal and stores it as this setter's constant
 * value.
 */
package kd.scmc.ism.model.vs.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

public class DecimalConstsValueSetter extends AbstractConstsValueSetter {

	public DecimalConstsValueSetter(String valueStr) {
		super(valueStr);
		// Empty text gives no value. Non-numeric text throws NumberFormatException.
		if (StringUtils.isNotEmpty(valueStr)) {
			// The text is trimmed first, so " 12.50 " parses as 12.50 instead of throwing.
			this.setConstsValue(new BigDecimal(valueStr.trim()));
		}
	}
}
