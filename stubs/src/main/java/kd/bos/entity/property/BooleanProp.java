// Stand-in for the host platform: a check box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

	public BooleanProp(String name) {
		super(name, Boolean.class, Boolean.FALSE);
	}
}
