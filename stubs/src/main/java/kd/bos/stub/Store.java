// Stand-in for the host platform: the one in-memory store of entity objects, keyed by entity name and pk.
// It holds copies; base-data references are kept as (entity, pk) and loaded afresh when read.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {

	private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
	private static final List<String> JOURNAL = new ArrayList<>();
	private static final AtomicLong IDS = new AtomicLong(100000L);

	private Store() {
	}

	public static synchronized DynamicObject load(String entity, Object pk) {
		Map<Object, DynamicObject> table = DATA.get(entity);
		if (table == null || pk == null) {
			return null;
		}
		DynamicObject stored = table.get(key(pk));
		return stored == null ? null : copy(stored, false);
	}

	public static synchronized List<DynamicObject> list(String entity) {
		List<DynamicObject> result = new ArrayList<>();
		Map<Object, DynamicObject> table = DATA.get(entity);
		if (table != null) {
			for (DynamicObject stored : table.values()) {
				result.add(copy(stored, false));
			}
		}
		return result;
	}

	public static List<DynamicObject> find(String entity, QFilter... filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject obj : list(entity)) {
			if (Query.test(obj, filters)) {
				result.add(obj);
			}
		}
		return result;
	}

	public static synchronized void save(DynamicObject obj) {
		String entity = obj.getDataEntityType().getName();
		if (isEmptyPk(obj.getPkValue())) {
			obj.set("id", newId());
		}
		// a base-data record is its own master unless it names one, as on the host
		DynamicProperty master = obj.getDataEntityType().getProperty("masterid");
		if (master != null && !(master instanceof BasedataProp) && isEmptyPk(obj.get(master))) {
			obj.set(master, obj.getPkValue());
		}
		assignEntryIds(obj);
		Map<Object, DynamicObject> table = DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
		Object key = key(obj.getPkValue());
		boolean existed = table.containsKey(key);
		table.put(key, copy(obj, true));
		JOURNAL.add((existed ? "changed " : "created ") + entity + " " + obj.getPkValue());
	}

	public static synchronized boolean delete(String entity, Object pk) {
		Map<Object, DynamicObject> table = DATA.get(entity);
		if (table == null || pk == null || table.remove(key(pk)) == null) {
			return false;
		}
		JOURNAL.add("deleted " + entity + " " + pk);
		return true;
	}

	public static long newId() {
		return IDS.incrementAndGet();
	}

	public static synchronized List<String> drainJournal() {
		List<String> lines = new ArrayList<>(JOURNAL);
		JOURNAL.clear();
		return lines;
	}

	public static synchronized void clear() {
		DATA.clear();
		JOURNAL.clear();
	}

	/** data.json: {"entity": [{"id": 1, "number": "A", "entry": [{...}]}]}; base data given by id. */
	public static synchronized void loadData(JSONObject data) {
		for (String entity : data.keySet()) {
			JSONArray records = data.getJSONArray(entity);
			if (records == null) {
				continue;
			}
			for (int i = 0; i < records.size(); i++) {
				DynamicObject obj = Schema.type(entity).createInstance();
				fill(obj, records.getJSONObject(i));
				Object pk = obj.getPkValue();
				if (pk instanceof Number && ((Number) pk).longValue() > IDS.get()) {
					IDS.set(((Number) pk).longValue());
				}
				save(obj);
			}
		}
	}

	private static void fill(DynamicObject obj, JSONObject record) {
		DynamicObjectType type = obj.getDataEntityType();
		List<String> names = new ArrayList<>(record.keySet());
		// item-class fields last: their entity is named by another field
		names.sort((a, b) -> Boolean.compare(type.getProperty(a) instanceof ItemClassProp,
				type.getProperty(b) instanceof ItemClassProp));
		for (String name : names) {
			Object value = record.get(name);
			DynamicProperty prop = type.getProperty(name);
			if (prop instanceof EntryProp || (prop == null && value instanceof JSONArray && isRowArray((JSONArray) value))) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.size(); i++) {
					DynamicObject row = rows.addNew();
					fill(row, array.getJSONObject(i));
				}
			} else if (prop instanceof MulBasedataProp) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
				JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
				for (Object id : array) {
					DynamicObject row = rows.addNew();
					row.set("fbasedataid", new Ref(((MulBasedataProp) prop).getBaseEntityId(), id));
				}
			} else if (prop instanceof BasedataProp) {
				obj.set(prop, value);
			} else if (prop != null) {
				obj.set(prop, Schema.convert(prop, value));
			} else {
				obj.set(name, plain(value));
			}
		}
	}

	private static boolean isRowArray(JSONArray array) {
		return !array.isEmpty() && array.get(0) instanceof JSONObject;
	}

	private static Object plain(Object value) {
		if (value instanceof Integer) {
			return ((Integer) value).longValue();
		}
		return value;
	}

	private static void assignEntryIds(DynamicObject obj) {
		for (String name : new ArrayList<>(obj.valueNames())) {
			Object v = obj.rawValue(name);
			if (v instanceof DynamicObjectCollection && obj.getDataEntityType().getProperty(name) instanceof EntryProp) {
				int seq = 0;
				for (DynamicObject row : (DynamicObjectCollection) v) {
					seq++;
					if (isEmptyPk(row.getPkValue())) {
						row.set("id", newId());
					}
					if (row.getInt("seq") == 0) {
						row.set("seq", seq);
					}
					assignEntryIds(row);
				}
			}
		}
	}

	public static boolean isEmptyPk(Object pk) {
		if (pk == null) {
			return true;
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue() == 0L;
		}
		String s = pk.toString().trim();
		return s.isEmpty() || "0".equals(s);
	}

	static Object key(Object pk) {
		if (pk instanceof DynamicObject) {
			pk = ((DynamicObject) pk).getPkValue();
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue();
		}
		String s = String.valueOf(pk).trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return s;
		}
	}

	/** A deep copy; with toRef, references to stored entities become (entity, pk) references. */
	public static DynamicObject copy(DynamicObject src, boolean toRef) {
		DynamicObject dst = new DynamicObject(src.getDataEntityType());
		for (String name : src.valueNames()) {
			DynamicProperty prop = src.getDataEntityType().getProperty(name);
			if (toRef && prop != null && prop.isDbIgnore()) {
				continue;
			}
			dst.putRaw(name, copyValue(src.rawValue(name), dst, prop, toRef));
		}
		return dst;
	}

	private static Object copyValue(Object v, DynamicObject owner, DynamicProperty prop, boolean toRef) {
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection src = (DynamicObjectCollection) v;
			DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), owner);
			for (DynamicObject row : src) {
				rows.add(copy(row, toRef));
			}
			return rows;
		}
		if (v instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) v;
			if (toRef && ref.getDataEntityType() instanceof MainEntityType && !isEmptyPk(ref.getPkValue())) {
				String entity = prop instanceof BasedataProp && !(prop instanceof ItemClassProp)
						? ((BasedataProp) prop).getBaseEntityId() : ref.getDataEntityType().getName();
				return new Ref(entity, ref.getPkValue());
			}
			return copy(ref, toRef);
		}
		if (v instanceof Date) {
			return new Date(((Date) v).getTime());
		}
		if (v instanceof LocaleString) {
			LocaleString ls = v instanceof kd.bos.dataentity.entity.OrmLocaleValue
					? new kd.bos.dataentity.entity.OrmLocaleValue() : new LocaleString();
			ls.putAll((LocaleString) v);
			return ls;
		}
		return v;
	}
}
