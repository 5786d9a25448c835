/*
 * Keeps the configured text itself as the constant, without trimming it, and it may be null.
 */
package kd.scmc.ism.model.vs.impl;

public class TextConstsValueSetter extends AbstractConstsValueSetter {

	public TextConstsValueSetter(String valueStr) {
		super(valueStr);
		this.setConstsValue(valueStr);
	}
}
