// Stand-in for the host platform: an entity type (header, entry or sub-entry) with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

	private String appId;
	private String dbRouteKey;

	public EntityType(String name) {
		super(name);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	/** This entity and all its entries and sub-entries, by name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collectEntities(this, all);
		return all;
	}

	private static void collectEntities(EntityType type, Map<String, EntityType> all) {
		all.put(type.getName(), type);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
				if (item instanceof EntityType) {
					collectEntities((EntityType) item, all);
				}
			}
		}
	}

	/** All fields of this entity and of its entries, by name. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (EntityType type : getAllEntities().values()) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (!(p instanceof EntryProp) && !fields.containsKey(p.getName())) {
					fields.put(p.getName(), p);
				}
			}
		}
		return fields;
	}

	/** A field by name (also one of an entry), or by a dotted path. */
	@Override
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty p = super.findProperty(name);
		if (p != null || name == null) {
			return p;
		}
		for (EntityType type : getAllEntities().values()) {
			if (type != this) {
				IDataEntityProperty found = type.getProperty(name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
