// Stand-in for the host platform: the type of an entry row.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryType extends EntityType {

	public EntryType(String name) {
		super(name);
	}

	/** The row number property "seq", or null when the entry has none. */
	public DynamicProperty getSeqProperty() {
		return getProperty("seq");
	}
}
