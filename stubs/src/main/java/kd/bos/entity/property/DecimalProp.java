// Stand-in for the host platform: a decimal (amount, quantity, price) field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

	public DecimalProp(String name) {
		super(name, BigDecimal.class, BigDecimal.ZERO);
	}
}
