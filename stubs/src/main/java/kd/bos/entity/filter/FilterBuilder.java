// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Turns a FilterCondition into a script that BOSExpression and FormulaEngine evaluate, e.g.
 * "(org = 1 and qty > 0)". Element 0 of buildFilterScript() is the script.
 */
public class FilterBuilder {

	private final MainEntityType entityType;
	private final FilterCondition condition;
	private QFilter qFilter;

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

	/**
	 * Builds the query filter that getQFilter() returns: rows joined in order by each row's logic.
	 */
	public void buildFilter() {
		qFilter = null;
		if (condition == null || condition.getFilterRow() == null) {
			return;
		}
		String logic = null;
		for (SimpleFilterRow row : condition.getFilterRow()) {
			QFilter rowFilter = buildRowFilter(row);
			if (qFilter == null) {
				qFilter = rowFilter;
			} else if ("1".equals(logic) || "or".equalsIgnoreCase(logic)) {
				qFilter = qFilter.or(rowFilter);
			} else {
				qFilter = qFilter.and(rowFilter);
			}
			logic = row.getLogic();
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	private static QFilter buildRowFilter(SimpleFilterRow row) {
		String cp = row.getCompareType() == null || row.getCompareType().isEmpty() ? "=" : row.getCompareType();
		List<Object> values = row.getValue();
		if ("is null".equalsIgnoreCase(cp) || "is not null".equalsIgnoreCase(cp)) {
			return new QFilter(row.getFieldName(), cp);
		}
		if ("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)) {
			return new QFilter(row.getFieldName(), cp, values);
		}
		return new QFilter(row.getFieldName(), cp, values == null || values.isEmpty() ? null : values.get(0));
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
