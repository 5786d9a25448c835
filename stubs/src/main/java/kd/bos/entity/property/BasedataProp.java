// Stand-in for the host platform: a base-data field, referring to an object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Schema;

public class BasedataProp extends DynamicProperty implements IFieldHandle {

	private String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		super(name, kd.bos.dataentity.entity.DynamicObject.class, null);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	/** The type of the referenced entity. */
	public DynamicObjectType getComplexType() {
		return Schema.type(baseEntityId);
	}
}
