// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;

/**
 * Turns a FilterCondition into a script that BOSExpression and FormulaEngine evaluate, e.g.
 * "(org = 1 and qty > 0)". Element 0 of buildFilterScript() is the script.
 */
public class FilterBuilder {

	private final MainEntityType entityType;
	private final FilterCondition condition;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public String[] buildFilterScript() {
		StringBuilder sb = new StringBuilder();
		List<SimpleFilterRow> rows = condition == null ? null : condition.getFilterRow();
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				SimpleFilterRow row = rows.get(i);
				if (i > 0) {
					String logic = rows.get(i - 1).getLogic();
					sb.append(' ').append("1".equals(logic) || "or".equalsIgnoreCase(logic) ? "or" : "and").append(' ');
				}
				sb.append(nvl(row.getLeftBracket())).append(row.getFieldName()).append(' ');
				String cp = row.getCompareType() == null ? "=" : row.getCompareType();
				List<Object> values = row.getValue();
				if ("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)) {
					sb.append(cp).append(" (");
					for (int j = 0; values != null && j < values.size(); j++) {
						sb.append(j > 0 ? ", " : "").append(literal(values.get(j)));
					}
					sb.append(')');
				} else if ("is null".equalsIgnoreCase(cp) || "is not null".equalsIgnoreCase(cp)) {
					sb.append(cp);
				} else {
					sb.append(cp).append(' ').append(literal(values == null || values.isEmpty() ? null : values.get(0)));
				}
				sb.append(nvl(row.getRightBracket()));
			}
		}
		return new String[] { sb.length() == 0 ? "true" : sb.toString(), "" };
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	private static String literal(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
