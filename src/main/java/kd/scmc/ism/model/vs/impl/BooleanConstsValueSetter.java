/*
 * Constant setter whose value is a Boolean fixed at construction, never null, regardless of the
 * parameters passed later.
 */
package kd.scmc.ism.model.vs.impl;

import kd.bos.dataentity.utils.StringUtils;

public class BooleanConstsValueSetter extends AbstractConstsValueSetter {

	public BooleanConstsValueSetter(String valueStr) {
		super(valueStr);
		// "1" and "true" (any case) are true; any other text, including empty, is false.
		boolean value = StringUtils.isNotEmpty(valueStr)
				&& ("1".equals(valueStr.trim()) || "true".equalsIgnoreCase(valueStr.trim()));
		this.setConstsValue(Boolean.valueOf(value));
	}
}
