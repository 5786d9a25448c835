// Stand-in for the host platform: the type of a dynamic object, holding its properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType implements IDataEntityType {

	private String name;
	private String alias;
	private LocaleString displayName;
	private IDataEntityType parent;
	private final Map<String, DynamicProperty> props = new LinkedHashMap<>();
	private final DataEntityPropertyCollection propList = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(name) : displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return propList;
	}

	public DynamicProperty getProperty(String name) {
		return props.get(name);
	}

	/**
	 * This stub takes the property named id as the key, while the host returns whichever property
	 * its type marks as primary key, so a type whose key has another name gives null here.
	 */
	public DynamicProperty getPrimaryKey() {
		return props.get("id");
	}

	/** Finds a property of this type by name, or a dotted path through entries and base data. */
	public IDataEntityProperty findProperty(String name) {
		if (name == null) {
			return null;
		}
		DynamicProperty p = props.get(name);
		if (p != null || name.indexOf('.') < 0) {
			return p;
		}
		int dot = name.indexOf('.');
		DynamicProperty head = props.get(name.substring(0, dot));
		DynamicObjectType next = null;
		if (head instanceof EntryProp) {
			next = ((EntryProp) head).getDynamicCollectionItemPropertyType();
		} else if (head instanceof BasedataProp) {
			next = ((BasedataProp) head).getComplexType();
		}
		return next == null ? null : next.findProperty(name.substring(dot + 1));
	}

	public void addProperty(DynamicProperty prop) {
		prop.setParent(this);
		DynamicProperty old = props.put(prop.getName(), prop);
		if (old != null) {
			propList.remove(old);
		}
		propList.add(prop);
	}

	/** Adds a property named by a caller that the type does not declare, its kind taken from the value. */
	public DynamicProperty addLenientProperty(String propName, Object value) {
		DynamicProperty prop;
		if (value instanceof DynamicObject) {
			prop = new BasedataProp(propName, ((DynamicObject) value).getDataEntityType().getName());
		} else if (value instanceof DynamicObjectCollection) {
			EntryType itemType = new EntryType(propName);
			prop = new EntryProp(propName, itemType);
		} else if (value instanceof BigDecimal) {
			prop = new DecimalProp(propName);
		} else if (value instanceof Boolean) {
			prop = new BooleanProp(propName);
		} else if (value instanceof Date) {
			prop = new DateTimeProp(propName);
		} else if (value instanceof String) {
			prop = new TextProp(propName);
		} else {
			prop = new DynamicProperty(propName, value == null ? Object.class : value.getClass(), null);
		}
		addProperty(prop);
		if (prop instanceof EntryProp) {
			((EntryProp) prop).getDynamicCollectionItemPropertyType().setParent(this);
		}
		return prop;
	}

	public DynamicObject createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
