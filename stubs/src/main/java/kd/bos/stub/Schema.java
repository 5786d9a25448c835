// Stand-in for the host platform: entity types built from the plain schema files
// (src/main/resources/ism-schema.json for the project's entities, stubs/src/main/resources/host-schema.json
// for other apps' entities). An entity with no schema gets a lenient type that only knows "id".
// Format, per entity: {"kind": "bill|basedata|dynamic", "table": "t_x", "pk": "string" (else long),
//   "mainorg"/"billno"/"billstatus": field names, "columns": {"fcol": "field"} (SQL columns not named "f" + field),
//   "tableid": the fixed id of the main table (link rows name their source table by it),
//   "fields": {"name": "text|multilang|combo[:v=Name,..]|mulcombo|decimal|integer|long|date|datetime|time|boolean|
//              base:<entity>|mainorg:<entity>|flex:<entity>|mulbase:<entity>|itemclass:<type field>",
//              "entry": {"entry"|"subentry"|"link": {fields}, "table": "t_x_entry", "columns": {...},
//                        "dbignore": true (an entry the form fills that is not stored)}}}
package kd.bos.stub;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public final class Schema {

	private static final String[] FILES = {"ism-schema.json", "host-schema.json"};
	private static final String[] DIRS = {"src/main/resources/", "stubs/src/main/resources/"};

	private static volatile JSONObject specs;
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	/** table name (lower case) -> entity name, or entity name + "." + entry name for entry tables */
	private static final Map<String, String> TABLES = new HashMap<>();
	/** table.column (lower case) -> field name, where a column is not "f" + field name */
	private static final Map<String, String> COLUMNS = new HashMap<>();

	private Schema() {
	}

	public static MainEntityType type(String entity) {
		if (entity == null) {
			return null;
		}
		MainEntityType t = TYPES.get(entity);
		if (t == null) {
			synchronized (TYPES) {
				t = TYPES.get(entity);
				if (t == null) {
					t = build(entity, specs().getJSONObject(entity));
					TYPES.put(entity, t);
				}
			}
		}
		return t;
	}

	public static boolean declared(String entity) {
		return specs().containsKey(entity);
	}

	/** The fixed main-table id the entity declares ("tableid"), or null. */
	public static Long tableId(String entity) {
		JSONObject spec = specs().getJSONObject(entity);
		return spec == null ? null : spec.getLong("tableid");
	}

	/** The entity that declares the given main-table id, or null. */
	public static String entityOfTableId(Long tableId) {
		for (String entity : specs().keySet()) {
			if (tableId != null && tableId.equals(tableId(entity))) {
				return entity;
			}
		}
		return null;
	}

	/** The entity (or "entity.entry") that a table of the given SQL names, or null. */
	public static String entityOfTable(String table) {
		specs();
		return TABLES.get(table.toLowerCase());
	}

	private static JSONObject specs() {
		if (specs == null) {
			synchronized (Schema.class) {
				if (specs == null) {
					JSONObject all = new JSONObject(true);
					for (String f : FILES) {
						JSONObject one = read(f);
						if (one != null) {
							all.putAll(one);
						}
					}
					for (String entity : all.keySet()) {
						collectTables(entity, all.getJSONObject(entity));
					}
					specs = all;
				}
			}
		}
		return specs;
	}

	/** The field a column of a table names: as the schema's "columns" say, else "f" + field name. */
	public static String fieldOfColumn(String table, String column) {
		specs();
		String c = column.trim().toLowerCase();
		String f = COLUMNS.get(table.toLowerCase() + "." + c);
		if (f != null) {
			return f;
		}
		if ("fid".equals(c)) {
			return "id";
		}
		return c.startsWith("f") ? c.substring(1) : c;
	}

	private static void collectColumns(String table, JSONObject spec) {
		JSONObject columns = spec.getJSONObject("columns");
		if (table != null && columns != null) {
			for (String c : columns.keySet()) {
				COLUMNS.put(table.toLowerCase() + "." + c.toLowerCase(), columns.getString(c));
			}
		}
	}

	private static void collectTables(String entity, JSONObject spec) {
		if (spec == null) {
			return;
		}
		if (spec.getString("table") != null) {
			TABLES.put(spec.getString("table").toLowerCase(), entity);
			collectColumns(spec.getString("table"), spec);
		}
		JSONObject fields = spec.getJSONObject("fields");
		if (fields == null) {
			return;
		}
		for (String f : fields.keySet()) {
			Object v = fields.get(f);
			if (v instanceof JSONObject) {
				JSONObject e = (JSONObject) v;
				if (e.getString("table") != null) {
					TABLES.put(e.getString("table").toLowerCase(), entity + "." + f);
					collectColumns(e.getString("table"), e);
				}
			}
		}
	}

	private static JSONObject read(String file) {
		try {
			InputStream in = Schema.class.getClassLoader().getResourceAsStream(file);
			String text = null;
			if (in != null) {
				try (InputStream s = in) {
					text = new String(readAll(s), StandardCharsets.UTF_8);
				}
			} else {
				for (String dir : DIRS) {
					File f = new File(dir + file);
					if (f.isFile()) {
						text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
						break;
					}
				}
			}
			return text == null ? null : JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField);
		} catch (Exception e) {
			throw new IllegalStateException("schema file " + file + ": " + e.getMessage(), e);
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static MainEntityType build(String entity, JSONObject spec) {
		String kind = spec == null ? "dynamic" : spec.getString("kind");
		MainEntityType t;
		if ("bill".equals(kind)) {
			BillEntityType bill = new BillEntityType(entity);
			if (spec.getString("billno") != null) {
				bill.setBillNo(spec.getString("billno"));
			}
			if (spec.getString("billstatus") != null) {
				bill.setBillStatus(spec.getString("billstatus"));
			}
			t = bill;
		} else if ("basedata".equals(kind)) {
			t = new BasedataEntityType(entity);
		} else {
			t = new MainEntityType(entity);
		}
		boolean textPk = spec != null && "string".equals(spec.getString("pk"));
		t.addProperty(textPk ? new DynamicProperty("id", String.class, "") : new DynamicProperty("id", Long.class, 0L));
		if (spec == null) {
			return t;
		}
		t.setAlias(spec.getString("table"));
		t.setAppId(spec.getString("app"));
		t.setDBRouteKey(spec.getString("dbroute"));
		if (spec.getString("name") != null) {
			t.setDisplayName(new LocaleString(spec.getString("name")));
		}
		if (spec.getString("mainorg") != null) {
			t.setMainOrg(spec.getString("mainorg"));
		}
		addFields(t, spec.getJSONObject("fields"));
		return t;
	}

	private static void addFields(EntityType t, JSONObject fields) {
		if (fields == null) {
			return;
		}
		for (String name : fields.keySet()) {
			Object spec = fields.get(name);
			if (spec instanceof JSONObject) {
				JSONObject e = (JSONObject) spec;
				EntryType item;
				EntryProp prop;
				if (e.containsKey("subentry")) {
					item = new SubEntryType(name);
					prop = new SubEntryProp(name, item);
					addFields(item, e.getJSONObject("subentry"));
				} else if (e.containsKey("link")) {
					item = new LinkEntryType(name);
					prop = new EntryProp(name, item);
					addFields(item, e.getJSONObject("link"));
				} else {
					item = new EntryType(name);
					prop = new EntryProp(name, item);
					addFields(item, e.getJSONObject("entry"));
				}
				item.setAlias(e.getString("table"));
				prop.setDbIgnore(e.getBooleanValue("dbignore"));
				if (item.getProperty("id") == null) {
					item.addProperty(new DynamicProperty("id", Long.class, 0L));
				}
				if (item.getProperty("seq") == null) {
					item.addProperty(new DynamicProperty("seq", Integer.class, 0));
				}
				item.setParent(t);
				t.addProperty(prop);
			} else {
				DynamicProperty prop = field(name, String.valueOf(spec));
				// a stored field has its table column as alias, as the host gives it
				prop.setAlias("f" + name);
				t.addProperty(prop);
			}
		}
	}

	private static DynamicProperty field(String name, String spec) {
		int colon = spec.indexOf(':');
		String kind = colon < 0 ? spec : spec.substring(0, colon);
		String arg = colon < 0 ? null : spec.substring(colon + 1);
		switch (kind) {
			case "text":
				return new TextProp(name);
			case "multilang":
				return new FieldProp(name, OrmLocaleValue.class, null);
			case "combo":
				return combo(new ComboProp(name), arg);
			case "mulcombo":
				return combo(new MulComboProp(name), arg);
			case "decimal":
				return new DecimalProp(name);
			case "integer":
				return new FieldProp(name, Integer.class, 0);
			case "long":
				return new FieldProp(name, Long.class, 0L);
			case "date":
				return new DateProp(name);
			case "datetime":
				return new DateTimeProp(name);
			case "time":
				return new TimeProp(name);
			case "boolean":
				return new BooleanProp(name);
			case "base":
				return new BasedataProp(name, arg);
			case "mainorg":
				return new MainOrgProp(name, arg);
			case "flex":
				return new FlexProp(name, arg);
			case "itemclass":
				return new ItemClassProp(name, arg);
			case "mulbase":
				return new MulBasedataProp(name, arg);
			default:
				throw new IllegalStateException("schema: unknown field kind " + spec + " of " + name);
		}
	}

	/** "combo:A=Name A,B=Name B" gives the combo items. */
	private static ComboProp combo(ComboProp prop, String items) {
		if (items != null && !items.isEmpty()) {
			List<ValueMapItem> list = new ArrayList<>();
			for (String item : items.split(",")) {
				int eq = item.indexOf('=');
				String value = eq < 0 ? item : item.substring(0, eq);
				String caption = eq < 0 ? item : item.substring(eq + 1);
				list.add(new ValueMapItem(null, value, new LocaleString(caption)));
			}
			prop.setComboItems(list);
		}
		return prop;
	}

	/** Converts a plain value (from data.json or SQL) to the kind the property holds. */
	public static Object convert(DynamicProperty prop, Object value) {
		return prop == null ? value : convert(prop.getPropertyType(), value);
	}

	/** Converts a plain value to the given class (null stays null). */
	public static Object convert(Class<?> t, Object value) {
		if (value == null) {
			return value;
		}
		if (t == BigDecimal.class) {
			return kd.bos.dataentity.entity.DynamicObject.toBigDecimal(value);
		}
		if (t == Boolean.class) {
			return kd.bos.dataentity.entity.DynamicObject.toBoolean(value);
		}
		if (t == Long.class) {
			return kd.bos.dataentity.entity.DynamicObject.toLong(value);
		}
		if (t == Integer.class) {
			return (int) kd.bos.dataentity.entity.DynamicObject.toLong(value);
		}
		if (t == String.class) {
			return value.toString();
		}
		if (t == OrmLocaleValue.class && !(value instanceof OrmLocaleValue)) {
			return new OrmLocaleValue(value.toString());
		}
		if (t == Date.class && !(value instanceof Date)) {
			return "".equals(value) ? null : parseDate(value);
		}
		return value;
	}

	public static Date parseDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String s = value.toString();
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
		for (String p : patterns) {
			try {
				java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(p);
				f.setLenient(false);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = f.parse(s, pos);
				if (d != null && pos.getIndex() == s.length()) {
					return d;
				}
			} catch (RuntimeException e) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}
}
