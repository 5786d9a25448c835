// Stand-in for the host platform: a flexible (auxiliary dimensions) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

	public FlexProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
