// Stand-in for the host platform: evaluates QFilters on objects (following dotted paths through base
// data, entries and sub-entries) and makes the flat rows of QueryServiceHelper.query / queryDataSet.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class Query {

	private Query() {
	}

	/** One selected column: its path and the name it gets in the row. */
	public static final class Column {
		public final String path;
		public final String alias;

		Column(String path, String alias) {
			this.path = path;
			this.alias = alias;
		}
	}

	/** One flat row source: an object and the entry rows bound for this row. */
	private static final class Source {
		public final DynamicObject obj;
		public final Map<String, DynamicObject> binding;

		Source(DynamicObject obj, Map<String, DynamicObject> binding) {
			this.obj = obj;
			this.binding = binding;
		}

		public Object value(String path) {
			String p = path.trim();
			if ("null".equalsIgnoreCase(p)) {
				return null;
			}
			if (isLiteral(p)) {
				return literal(p);
			}
			return first(values(obj, p, binding));
		}
	}

	// ---------------------------------------------------------------- filters

	public static boolean test(DynamicObject obj, QFilter... filters) {
		return test(obj, null, filters);
	}

	public static boolean test(DynamicObject obj, Map<String, DynamicObject> binding, QFilter... filters) {
		if (filters == null) {
			return true;
		}
		for (QFilter f : filters) {
			if (f != null && !testOne(obj, binding, f)) {
				return false;
			}
		}
		return true;
	}

	private static boolean testOne(DynamicObject obj, Map<String, DynamicObject> binding, QFilter f) {
		boolean r = compare(obj, binding, f);
		for (QFilter.QFilterNest nest : f.getNests(false)) {
			if ("or".equals(nest.getOp())) {
				r = r || testOne(obj, binding, nest.getFilter());
			} else {
				r = r && testOne(obj, binding, nest.getFilter());
			}
		}
		return r;
	}

	private static boolean compare(DynamicObject obj, Map<String, DynamicObject> binding, QFilter f) {
		String prop = f.getProperty().trim();
		String cp = f.getCP();
		Object value = f.getValue();
		List<Object> vals;
		if (isLiteral(prop)) {
			vals = Collections.<Object>singletonList(literal(prop));
		} else {
			vals = values(obj, prop, binding);
		}
		switch (cp) {
			case "=":
				if (value == null) {
					return allNull(vals);
				}
				return anyMatch(vals, value);
			case "!=":
			case "<>":
				if (value == null) {
					return !allNull(vals);
				}
				// A null column value is never the same as a non-null given value, so a null row
				// passes this test here, while SQL's <> on a NULL column gives unknown and leaves
				// the row out.
				for (Object v : vals) {
					if (!same(v, value)) {
						return true;
					}
				}
				return false;
			case "in":
				for (Object one : asList(value)) {
					if (anyMatch(vals, one)) {
						return true;
					}
				}
				return false;
			case "not in":
				// A null column value matches no list item, so the row passes "not in" here, while
				// SQL's NOT IN on a NULL column gives unknown and leaves the row out.
				for (Object one : asList(value)) {
					if (anyMatch(vals, one)) {
						return false;
					}
				}
				return true;
			case ">":
			case ">=":
			case "<":
			case "<=":
				for (Object v : vals) {
					if (v == null || value == null) {
						continue;
					}
					int c = order(v, value);
					if ((cp.equals(">") && c > 0) || (cp.equals(">=") && c >= 0) || (cp.equals("<") && c < 0)
							|| (cp.equals("<=") && c <= 0)) {
						return true;
					}
				}
				return false;
			case "like":
			case "ftlike":
				return anyLike(vals, value);
			case "not like":
				// anyLike skips null values, so a null column passes "not like" here, while SQL's
				// NOT LIKE on NULL gives unknown and leaves the row out.
				return !anyLike(vals, value);
			case "is null":
				return allNull(vals);
			case "is not null":
				return !allNull(vals);
			default:
				throw new UnsupportedOperationException("QFilter compare " + cp);
		}
	}

	private static boolean isLiteral(String prop) {
		if (prop.isEmpty()) {
			return false;
		}
		char c = prop.charAt(0);
		return Character.isDigit(c) || c == '\'' || c == '-';
	}

	private static Object literal(String prop) {
		if (prop.startsWith("'")) {
			return prop.substring(1, prop.length() - 1);
		}
		return new BigDecimal(prop);
	}

	private static boolean allNull(List<Object> vals) {
		for (Object v : vals) {
			if (v != null && !"".equals(v)) {
				return false;
			}
		}
		return true;
	}

	private static boolean anyMatch(List<Object> vals, Object value) {
		for (Object v : vals) {
			if (same(v, value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean anyLike(List<Object> vals, Object pattern) {
		if (pattern == null) {
			return false;
		}
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toString().toCharArray()) {
			if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		Pattern p = Pattern.compile(re.toString(), Pattern.DOTALL);
		for (Object v : vals) {
			if (v != null && p.matcher(text(v)).matches()) {
				return true;
			}
		}
		return false;
	}

	private static List<Object> asList(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) value);
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			int n = java.lang.reflect.Array.getLength(value);
			for (int i = 0; i < n; i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
			return list;
		}
		return Collections.singletonList(value);
	}

	private static Object norm(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof LocaleString) {
			return v.toString();
		}
		return v;
	}

	private static String text(Object v) {
		v = norm(v);
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		return String.valueOf(v);
	}

	/** Equality as the database sees it: numbers by value, booleans as 1/0, dates by time, the rest as text. */
	private static boolean same(Object a, Object b) {
		a = norm(a);
		b = norm(b);
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = number(a);
			BigDecimal y = number(b);
			if (x != null && y != null) {
				return x.compareTo(y) == 0;
			}
			return false;
		}
		if (a instanceof Date || b instanceof Date) {
			try {
				return Schema.parseDate(a).getTime() == Schema.parseDate(b).getTime();
			} catch (RuntimeException e) {
				return false;
			}
		}
		return a.toString().equals(b.toString());
	}

	/** Ordering as the database sees it; nulls first. */
	private static int order(Object a, Object b) {
		a = norm(a);
		b = norm(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = number(a);
			BigDecimal y = number(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		if (a instanceof Date || b instanceof Date) {
			return Schema.parseDate(a).compareTo(Schema.parseDate(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
		}
		return a.toString().compareTo(b.toString());
	}

	private static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Object first(List<Object> vals) {
		return vals.isEmpty() ? null : vals.get(0);
	}

	// ---------------------------------------------------------------- paths

	/**
	 * The values a dotted path reaches from an object: through base data, and through all rows of an
	 * entry unless the binding holds the row of that entry. A base-data field at the end of the path
	 * gives the referenced object (or its stored id; when empty, 0, or "" for an entity with a text key); a
	 * field of an entry may be named without its entry.
	 */
	public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> binding) {
		String[] segs = path.trim().split("\\.");
		List<Object> out = new ArrayList<>();
		DynamicObjectType type = obj.getDataEntityType();
		if (type.getProperty(segs[0]) == null && !isPseudo(type, segs[0])) {
			List<String> chain = entryChain(type, segs[0]);
			if (!chain.isEmpty()) {
				String[] full = new String[chain.size() + segs.length];
				for (int i = 0; i < chain.size(); i++) {
					full[i] = chain.get(i);
				}
				System.arraycopy(segs, 0, full, chain.size(), segs.length);
				segs = full;
			}
		}
		walk(obj, segs, 0, binding, out);
		return out;
	}

	private static boolean isPseudo(DynamicObjectType type, String seg) {
		if (seg.endsWith("_id")) {
			return type.getProperty(seg.substring(0, seg.length() - 3)) instanceof BasedataProp;
		}
		return false;
	}

	/** The entry names (from the top) leading to the entry that declares the field, or empty. */
	private static List<String> entryChain(DynamicObjectType type, String field) {
		if (!(type instanceof EntityType)) {
			return Collections.emptyList();
		}
		for (EntityType e : ((EntityType) type).getAllEntities().values()) {
			if (e != type && e.getProperty(field) != null) {
				List<String> chain = new ArrayList<>();
				IDataEntityType cur = e;
				while (cur != null && cur != type) {
					chain.add(0, cur.getName());
					cur = cur.getParent();
				}
				return chain;
			}
		}
		return Collections.emptyList();
	}

	private static void walk(DynamicObject cur, String[] segs, int i, Map<String, DynamicObject> binding, List<Object> out) {
		String seg = segs[i];
		boolean last = i == segs.length - 1;
		DynamicProperty p = cur.getDataEntityType().getProperty(seg);
		if (p instanceof EntryProp) {
			List<DynamicObject> rows;
			if (binding != null && binding.containsKey(seg)) {
				DynamicObject row = binding.get(seg);
				rows = row == null ? Collections.<DynamicObject>emptyList() : Collections.singletonList(row);
			} else {
				rows = cur.getDynamicObjectCollection(p);
			}
			for (DynamicObject row : rows) {
				if (last) {
					out.add(row);
				} else {
					walk(row, segs, i + 1, binding, out);
				}
			}
			return;
		}
		if (p instanceof MulBasedataProp) {
			for (DynamicObject row : cur.getDynamicObjectCollection(p)) {
				if (last) {
					out.add(row.get("fbasedataid_id"));
				} else if (row.getDataEntityType().getProperty(segs[i + 1]) != null) {
					walk(row, segs, i + 1, binding, out);
				} else {
					DynamicObject ref = row.getDynamicObject("fbasedataid");
					if (ref != null) {
						walk(ref, segs, i + 1, binding, out);
					}
				}
			}
			return;
		}
		Object v = p == null ? cur.get(seg) : cur.get(p);
		if (last) {
			if (v == null && p instanceof BasedataProp) {
				v = cur.get(seg + "_id");
			} else if (v == null && (p instanceof TextProp || p instanceof ComboProp)) {
				v = "";
			}
			out.add(v);
		} else if (v instanceof DynamicObject) {
			walk((DynamicObject) v, segs, i + 1, binding, out);
		}
	}

	// ---------------------------------------------------------------- flat rows

	public static List<Column> columns(String selectFields) {
		List<Column> cols = new ArrayList<>();
		if (selectFields == null) {
			return cols;
		}
		for (String item : selectFields.split(",")) {
			String s = item.trim().replaceAll("\\s+", " ");
			if (s.isEmpty()) {
				continue;
			}
			String[] parts = s.split(" ");
			String path = parts[0];
			String alias = path;
			if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
				alias = parts[2];
			} else if (parts.length == 2) {
				alias = parts[1];
			}
			cols.add(new Column(path, alias));
		}
		return cols;
	}

	/** The flat row sources of an entity: one per combination of the entry rows the paths name. */
	private static List<Source> sources(String entity, List<String> paths, QFilter[] filters, String orderBys) {
		DynamicObjectType type = Schema.type(entity);
		List<String> all = new ArrayList<>(paths);
		collectFilterPaths(filters, all);
		for (String[] o : orderList(orderBys)) {
			all.add(o[0]);
		}
		// entries needed, each with the entry above it
		Map<String, String> parentOf = new LinkedHashMap<>();
		for (String path : all) {
			if (isLiteral(path.trim()) || "null".equalsIgnoreCase(path.trim())) {
				continue;
			}
			List<String> chain = pathChain(type, path.trim().split("\\."));
			String parent = null;
			for (String e : chain) {
				if (!parentOf.containsKey(e)) {
					parentOf.put(e, parent);
				}
				parent = e;
			}
		}
		List<Source> out = new ArrayList<>();
		for (DynamicObject obj : Store.list(entity)) {
			List<Map<String, DynamicObject>> bindings = new ArrayList<>();
			bindings.add(new HashMap<String, DynamicObject>());
			for (Map.Entry<String, String> e : parentOf.entrySet()) {
				List<Map<String, DynamicObject>> next = new ArrayList<>();
				for (Map<String, DynamicObject> b : bindings) {
					DynamicObject owner = e.getValue() == null ? obj : b.get(e.getValue());
					List<DynamicObject> rows = owner == null ? Collections.<DynamicObject>emptyList()
							: owner.getDynamicObjectCollection(e.getKey());
					if (rows.isEmpty()) {
						Map<String, DynamicObject> nb = new HashMap<>(b);
						nb.put(e.getKey(), null);
						next.add(nb);
					}
					for (DynamicObject row : rows) {
						Map<String, DynamicObject> nb = new HashMap<>(b);
						nb.put(e.getKey(), row);
						next.add(nb);
					}
				}
				bindings = next;
			}
			for (Map<String, DynamicObject> b : bindings) {
				if (test(obj, b, filters)) {
					out.add(new Source(obj, b));
				}
			}
		}
		sort(out, orderBys, Source::value);
		return out;
	}

	/** The entries (from the top) that a path passes through. */
	private static List<String> pathChain(DynamicObjectType type, String[] segs) {
		List<String> chain = new ArrayList<>();
		DynamicObjectType cur = type;
		if (type.getProperty(segs[0]) == null) {
			chain.addAll(entryChain(type, segs[0]));
			for (String e : chain) {
				cur = ((EntryProp) cur.getProperty(e)).getDynamicCollectionItemPropertyType();
			}
		}
		for (String seg : segs) {
			DynamicProperty p = cur.getProperty(seg);
			if (!(p instanceof EntryProp)) {
				break;
			}
			chain.add(seg);
			cur = ((EntryProp) p).getDynamicCollectionItemPropertyType();
		}
		return chain;
	}

	private static void collectFilterPaths(QFilter[] filters, List<String> out) {
		if (filters == null) {
			return;
		}
		for (QFilter f : filters) {
			if (f == null) {
				continue;
			}
			if (!isLiteral(f.getProperty().trim())) {
				out.add(f.getProperty().trim());
			}
			for (QFilter.QFilterNest n : f.getNests(false)) {
				collectFilterPaths(new QFilter[] {n.getFilter()}, out);
			}
		}
	}

	private static List<String[]> orderList(String orderBys) {
		List<String[]> list = new ArrayList<>();
		if (orderBys == null || orderBys.trim().isEmpty()) {
			return list;
		}
		for (String item : orderBys.split(",")) {
			String[] parts = item.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			list.add(new String[] {parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
		}
		return list;
	}

	/** Sorts loaded objects by the "path [asc|desc], ..." of an order-by. */
	public static void sortObjects(List<DynamicObject> objs, String orderBys) {
		sort(objs, orderBys, (obj, path) -> first(values(obj, path, null)));
	}

	private static <T> void sort(List<T> items, String orderBys, BiFunction<T, String, Object> value) {
		final List<String[]> orders = orderList(orderBys);
		if (orders.isEmpty()) {
			return;
		}
		items.sort((x, y) -> {
			for (String[] o : orders) {
				int c = order(value.apply(x, o[0]), value.apply(y, o[0]));
				if (c != 0) {
					return "desc".equals(o[1]) ? -c : c;
				}
			}
			return 0;
		});
	}

	/** QueryServiceHelper.query: flat rows keyed by the selected paths or aliases. */
	public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
		List<Column> cols = columns(selectFields);
		List<String> paths = new ArrayList<>();
		for (Column c : cols) {
			paths.add(c.path);
		}
		List<Source> sources = sources(entity, paths, filters, orderBys);
		DynamicObjectType rowType = rowType(entity, cols);
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
		for (Source s : sources) {
			if (top >= 0 && rows.size() >= top) {
				break;
			}
			DynamicObject row = new DynamicObject(rowType);
			for (Column c : cols) {
				row.set(c.alias, flat(s.value(c.path)));
			}
			rows.add(row);
		}
		return rows;
	}

	/** A value as a flat row holds it: base data and entry rows by their pk. */
	private static Object flat(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof LocaleString) {
			return v.toString();
		}
		return v;
	}

	/** The type of the flat rows: one property per column, of the kind of the field it names. */
	private static DynamicObjectType rowType(String entity, List<Column> cols) {
		DynamicObjectType main = Schema.type(entity);
		DynamicObjectType rowType = new DynamicObjectType(entity);
		Set<String> seen = new LinkedHashSet<>();
		for (Column c : cols) {
			if (!seen.add(c.alias)) {
				continue;
			}
			rowType.addProperty(new DynamicProperty(c.alias, valueClass(main, c.path), null));
		}
		return rowType;
	}

	/** The class of the values a path gives in a flat row (Object when the schema does not say). */
	public static Class<?> valueClass(DynamicObjectType main, String path) {
		IDataEntityProperty p = main.findProperty(path);
		if (p == null && main instanceof EntityType) {
			String[] segs = path.split("\\.");
			if (segs.length == 1 && segs[0].equals("id")) {
				return Long.class;
			}
		}
		if (p instanceof BasedataProp) {
			return Long.class;
		}
		if (p instanceof EntryProp) {
			return Long.class;
		}
		if (p instanceof MulBasedataProp) {
			return Object.class;
		}
		if (p instanceof DynamicProperty) {
			Class<?> t = ((DynamicProperty) p).getPropertyType();
			return t == kd.bos.dataentity.entity.OrmLocaleValue.class ? String.class : t;
		}
		return Object.class;
	}
}
