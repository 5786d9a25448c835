// Stand-in for the host platform: base of the simple field properties.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {

	public FieldProp(String name, Class<?> type, Object defaultValue) {
		super(name, type, defaultValue);
	}
}
