// Stand-in for the host platform: a field holding several base-data objects (rows with fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends DynamicProperty implements IFieldHandle {

	private String baseEntityId;
	private DynamicObjectType itemType;

	public MulBasedataProp(String name, String baseEntityId) {
		super(name, kd.bos.dataentity.entity.DynamicObjectCollection.class, null);
		this.baseEntityId = baseEntityId;
		EntryType rowType = new EntryType(name);
		rowType.addProperty(new DynamicProperty("pkid", Long.class, 0L));
		rowType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
		this.itemType = rowType;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
