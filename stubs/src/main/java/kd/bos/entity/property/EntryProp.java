// Stand-in for the host platform: an entry (rows of an entry type).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

	private DynamicObjectType itemType;

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, kd.bos.dataentity.entity.DynamicObjectCollection.class, null);
		this.itemType = itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
