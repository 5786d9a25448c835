/*
 * Holds valueStr parsed as a Double; bad input throws on construction.
 */
package kd.scmc.ism.model.vs.impl;

public class DoubleConstsValueSetter extends AbstractConstsValueSetter {

	public DoubleConstsValueSetter(String valueStr) {
		super(valueStr);
		this.setConstsValue(Double.valueOf(valueStr));
	}

}
