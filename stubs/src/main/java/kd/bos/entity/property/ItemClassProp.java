// Stand-in for the host platform: a base-data field whose entity is named by the value of another field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

	private String typePropName;

	public ItemClassProp(String name, String typePropName) {
		super(name, null);
		this.typePropName = typePropName;
	}

	public String getTypePropName() {
		return typePropName;
	}
}
