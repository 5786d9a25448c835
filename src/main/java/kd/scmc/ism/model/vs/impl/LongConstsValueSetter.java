/*
 * Holds valueStr parsed as Long; unparseable text throws at construction.
 */
package kd.scmc.ism.model.vs.impl;

public class LongConstsValueSetter extends AbstractConstsValueSetter {

	public LongConstsValueSetter(String valueStr) {
		super(valueStr);
		this.setConstsValue(Long.valueOf(valueStr));
	}

}
