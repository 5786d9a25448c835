// Stand-in for the host platform: a sub-entry (rows below an entry row).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {

	public SubEntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
