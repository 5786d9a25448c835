// Stand-in for the host platform: a combo field holding several values (",a,b,").
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {

	public MulComboProp(String name) {
		super(name);
	}
}
