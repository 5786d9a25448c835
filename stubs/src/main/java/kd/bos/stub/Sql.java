// Stand-in for the host platform: applies the project's own plain SQL statements (insert, update, delete
// with "column op ?" / "column in (...)" conditions joined by and) to the in-memory store.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Sql {

	private static final Pattern INSERT = Pattern.compile(
			"(?is)\\s*insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\(([^)]*)\\)\\s*;?\\s*");
	private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.*?)\\s+where\\s+(.*?)\\s*;?\\s*");
	private static final Pattern DELETE = Pattern.compile("(?is)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(.*?)\\s*;?\\s*");
	/**
	 * Only a plain column, one comparison or in, and a value are parsed, so or, not, like, is
	 * null, between and parenthesised groups, which SQL accepts in a where clause, make this stub
	 * throw instead.
	 */
	private static final Pattern COND = Pattern.compile("(?is)\\s*(\\w+)\\s*(<=|>=|<>|!=|=|<|>|\\bin\\b)\\s*(.*)");

	private Sql() {
	}

	/** Runs one statement; returns the number of rows it touched. */
	public static int execute(String sql, Object[] params) {
		Object[] args = params == null ? new Object[0] : params;
		int[] next = {0};
		Matcher m = INSERT.matcher(sql);
		if (m.matches()) {
			return insert(m.group(1), split(m.group(2)), split(m.group(3)), args, next);
		}
		m = UPDATE.matcher(sql);
		if (m.matches()) {
			List<Object[]> sets = new ArrayList<>();
			for (String assign : split(m.group(2))) {
				int eq = assign.indexOf('=');
				sets.add(new Object[] {field(m.group(1), assign.substring(0, eq)), value(assign.substring(eq + 1).trim(), args, next)});
			}
			QFilter[] conds = conditions(m.group(1), m.group(3), args, next);
			return update(m.group(1), sets, conds);
		}
		m = DELETE.matcher(sql);
		if (m.matches()) {
			return delete(m.group(1), conditions(m.group(1), m.group(2), args, next));
		}
		// Any other statement, select included, throws here, whereas a database would run it.
		throw new UnsupportedOperationException("SQL not supported by the stand-in: " + sql);
	}

	private static List<String> split(String list) {
		List<String> out = new ArrayList<>();
		for (String s : list.split(",")) {
			if (!s.trim().isEmpty()) {
				out.add(s.trim());
			}
		}
		return out;
	}

	/** Column fxxx is field xxx (unless the schema's "columns" say otherwise); fid is the pk "id". */
	private static String field(String table, String column) {
		String c = column.trim();
		if (c.contains(".")) {
			c = c.substring(c.lastIndexOf('.') + 1);
		}
		return Schema.fieldOfColumn(table, c);
	}

	private static Object value(String token, Object[] args, int[] next) {
		String t = token.trim();
		if ("?".equals(t)) {
			return args[next[0]++];
		}
		if (t.startsWith("'") && t.endsWith("'")) {
			return t.substring(1, t.length() - 1);
		}
		if ("null".equalsIgnoreCase(t)) {
			return null;
		}
		// An unquoted token is read as a BigDecimal, so a bare word that SQL would take as a
		// column name throws NumberFormatException here.
		return new java.math.BigDecimal(t);
	}

	/** Each condition as a filter on field, operator, value (a list for "in"). */
	private static QFilter[] conditions(String table, String where, Object[] args, int[] next) {
		List<QFilter> conds = new ArrayList<>();
		for (String part : where.split("(?i)\\s+and\\s+")) {
			Matcher m = COND.matcher(part);
			if (!m.matches()) {
				throw new UnsupportedOperationException("SQL condition not supported by the stand-in: " + part);
			}
			String op = m.group(2).toLowerCase();
			Object v;
			if ("in".equals(op)) {
				String inner = m.group(3).trim();
				inner = inner.substring(inner.indexOf('(') + 1, inner.lastIndexOf(')'));
				List<Object> values = new ArrayList<>();
				for (String token : split(inner)) {
					values.add(value(token, args, next));
				}
				v = values;
			} else {
				v = value(m.group(3), args, next);
			}
			conds.add(new QFilter(field(table, m.group(1)), op, v));
		}
		return conds.toArray(new QFilter[0]);
	}

	/** The entity of a table, and the entry when it is an entry table. */
	private static String[] target(String table) {
		String e = Schema.entityOfTable(table);
		if (e == null) {
			String t = table.toLowerCase();
			e = t.startsWith("t_") ? t.substring(2) : t;
		}
		int dot = e.indexOf('.');
		return dot < 0 ? new String[] {e, null} : new String[] {e.substring(0, dot), e.substring(dot + 1)};
	}

	private static void put(DynamicObject obj, String name, Object value) {
		DynamicProperty p = obj.getDataEntityType().getProperty(name);
		if (p instanceof BasedataProp) {
			obj.set(p, value);
		} else if (p != null) {
			obj.set(p, Schema.convert(p, value));
		} else {
			obj.set(name, value);
		}
	}

	private static int insert(String table, List<String> columns, List<String> values, Object[] args, int[] next) {
		String[] t = target(table);
		if (t[1] != null) {
			// A database accepts an insert into any table, but this stub refuses one into a table
			// mapped to an entry.
			throw new UnsupportedOperationException("SQL insert into an entry table: " + table);
		}
		DynamicObject obj = Schema.type(t[0]).createInstance();
		for (int i = 0; i < columns.size(); i++) {
			put(obj, field(table, columns.get(i)), value(values.get(i), args, next));
		}
		Store.save(obj);
		return 1;
	}

	private static int update(String table, List<Object[]> sets, QFilter[] conds) {
		String[] t = target(table);
		int count = 0;
		for (DynamicObject obj : Store.list(t[0])) {
			int touched = 0;
			for (DynamicObject row : rows(obj, t[1])) {
				if (Query.test(row, conds)) {
					for (Object[] s : sets) {
						put(row, (String) s[0], s[1]);
					}
					touched++;
				}
			}
			if (touched > 0) {
				Store.save(obj);
				count += touched;
			}
		}
		return count;
	}

	private static int delete(String table, QFilter[] conds) {
		String[] t = target(table);
		int count = 0;
		for (DynamicObject obj : Store.list(t[0])) {
			if (t[1] == null) {
				if (Query.test(obj, conds) && Store.delete(t[0], obj.getPkValue())) {
					count++;
				}
				continue;
			}
			DynamicObjectCollection entries = obj.getDynamicObjectCollection(t[1]);
			int before = entries.size();
			entries.removeIf(row -> Query.test(row, conds));
			if (entries.size() != before) {
				count += before - entries.size();
				Store.save(obj);
			}
		}
		return count;
	}

	private static List<DynamicObject> rows(DynamicObject obj, String entry) {
		if (entry == null) {
			List<DynamicObject> one = new ArrayList<>();
			one.add(obj);
			return one;
		}
		return obj.getDynamicObjectCollection(entry);
	}
}
