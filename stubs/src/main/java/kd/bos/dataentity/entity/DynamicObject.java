// Stand-in for the host platform: a property bag over a DynamicObjectType. Lenient: a property that
// the type does not declare reads as null, and setting one adds it to the type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Ref;

public class DynamicObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		DynamicProperty pk = type.getPrimaryKey();
		return pk == null ? values.get("id") : get(pk);
	}

	public Object get(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p != null) {
			return get(p);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		if (name.endsWith("_id")) {
			DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
			if (base instanceof BasedataProp) {
				return refId(base);
			}
		}
		if (values.containsKey(name)) {
			return values.get(name);
		}
		// The host throws for a name that its type does not declare, while this stub returns null
		// instead.
		return null;
	}

	public Object get(IDataEntityProperty prop) {
		String name = prop.getName();
		Object v = values.get(name);
		if (v instanceof Ref) {
			DynamicObject resolved = ((Ref) v).resolve();
			if (resolved != null) {
				values.put(name, resolved);
			}
			return resolved;
		}
		if (v == null && !values.containsKey(name)) {
			if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
				DynamicObjectCollection col = new DynamicObjectCollection(itemType(prop), this);
				values.put(name, col);
				return col;
			}
			if (prop instanceof DynamicProperty) {
				return ((DynamicProperty) prop).getDefaultValue();
			}
		}
		return v;
	}

	public void set(String name, Object value) {
		DynamicProperty p = type.getProperty(name);
		if (p == null && name.endsWith("_id")) {
			DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
			if (base instanceof BasedataProp) {
				set(base, value);
				return;
			}
		}
		if (p == null) {
			// The host throws for an undeclared property, while this stub adds one to the type, so
			// other objects built on the same type see it too.
			p = type.addLenientProperty(name, value);
		}
		set(p, value);
	}

	public void set(IDataEntityProperty prop, Object value) {
		String name = prop.getName();
		if (prop instanceof BasedataProp) {
			if (value == null || value instanceof DynamicObject || value instanceof Ref) {
				values.put(name, value);
			} else {
				values.put(name, new Ref(baseEntityOf((BasedataProp) prop), value));
			}
			return;
		}
		if (value instanceof DynamicObjectCollection) {
			for (DynamicObject row : (DynamicObjectCollection) value) {
				row.setParent(this);
			}
			((DynamicObjectCollection) value).setParent(this);
		}
		if (prop instanceof DecimalProp && value instanceof Number && !(value instanceof BigDecimal)) {
			value = new BigDecimal(value.toString());
		} else if (value instanceof Number && prop.getPropertyType() == Long.class && !(value instanceof Long)) {
			value = ((Number) value).longValue();
		} else if (value instanceof Number && prop.getPropertyType() == Integer.class && !(value instanceof Integer)) {
			value = ((Number) value).intValue();
		}
		values.put(name, value);
	}

	/** The referenced entity; for an item-class field, the entity named by its type field. */
	private String baseEntityOf(BasedataProp prop) {
		if (prop instanceof ItemClassProp) {
			Object t = get(((ItemClassProp) prop).getTypePropName());
			return t instanceof DynamicObject ? String.valueOf(((DynamicObject) t).getPkValue()) : (String) t;
		}
		return prop.getBaseEntityId();
	}

	private Object refId(DynamicProperty base) {
		Object v = values.get(base.getName());
		if (v instanceof Ref) {
			return ((Ref) v).getPk();
		}
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		// empty: 0, or "" when the referenced entity has a text key, as on the host
		DynamicObjectType refType = ((BasedataProp) base).getComplexType();
		return refType == null ? 0L : refType.getPrimaryKey().getDefaultValue();
	}

	private static DynamicObjectType itemType(IDataEntityProperty prop) {
		if (prop instanceof EntryProp) {
			return ((EntryProp) prop).getDynamicCollectionItemPropertyType();
		}
		return ((MulBasedataProp) prop).getDynamicCollectionItemPropertyType();
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public long getLong(String name) {
		return toLong(get(name));
	}

	public int getInt(String name) {
		return (int) toLong(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		return toBigDecimal(get(name));
	}

	public boolean getBoolean(String name) {
		return toBoolean(get(name));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		if (type.getProperty(name) == null && name.indexOf('.') < 0) {
			DynamicObjectType itemType = new EntryType(name);
			type.addLenientProperty(name, new DynamicObjectCollection(itemType, null));
		}
		return (DynamicObjectCollection) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty prop) {
		return (DynamicObjectCollection) get(prop);
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		if (v instanceof LocaleString) {
			return (LocaleString) v;
		}
		return new LocaleString(v == null ? null : v.toString());
	}

	/** Host-internal: a stored value as getLong/getBigDecimal/getBoolean read it. */
	public static long toLong(Object v) {
		if (v == null) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1L : 0L;
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return 0L;
		}
		return new BigDecimal(s).longValue();
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	/**
	 * These four calls do nothing in this stub, which keeps no dirty flags, unlike the host's
	 * DynamicObject, which tracks which properties have changed.
	 */
	public void beginInit() {
	}

	public void endInit() {
	}

	public void beginResetDirtyFlag() {
	}

	public void endResetDirtyFlag() {
	}

	/** The raw value held under a name (a stored base-data reference stays unresolved). Host-internal. */
	public Object rawValue(String name) {
		return values.get(name);
	}

	/** The names that hold a value. Host-internal. */
	public java.util.Set<String> valueNames() {
		return values.keySet();
	}

	/** Puts a raw value without conversion. Host-internal. */
	public void putRaw(String name, Object value) {
		values.put(name, value);
	}

	@Override
	public String toString() {
		return type.getName() + values.toString();
	}
}
