/*
 * Holds valueStr parsed as an Integer; bad input throws during construction.
 */
package kd.scmc.ism.model.vs.impl;

public class IntegerConstsValueSetter extends AbstractConstsValueSetter {
	public IntegerConstsValueSetter(String valueStr) {
		super(valueStr);
		this.setConstsValue(Integer.valueOf(valueStr));
	}
}
