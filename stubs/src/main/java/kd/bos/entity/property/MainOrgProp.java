// Stand-in for the host platform: the main organisation field of a bill.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {

	public MainOrgProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
