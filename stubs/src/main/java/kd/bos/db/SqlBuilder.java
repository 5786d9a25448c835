// Stand-in for the host platform: builds a SQL statement with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... args) {
		sql.append(text);
		if (args != null) {
			params.addAll(Arrays.asList(args));
		}
		return this;
	}

	public SqlBuilder appendIn(String column, Collection<?> values) {
		return appendIn(column, values.toArray());
	}

	public SqlBuilder appendIn(String column, Object[] values) {
		sql.append(column).append(" in (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(values[i]);
		}
		sql.append(')');
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
