// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Column-wise values for creating many entry rows at once (AbstractFormDataModel.batchCreateNewEntryRow).
 */
public class TableValueSetter {

	private final Map<String, List<Object>> columns = new LinkedHashMap<>();
	private final List<String> fields = new ArrayList<>();

	public TableValueSetter(String... fields) {
		for (String field : fields) {
			column(field);
		}
	}

	private List<Object> column(String field) {
		List<Object> col = columns.get(field);
		if (col == null) {
			col = new ArrayList<>();
			columns.put(field, col);
			fields.add(field);
		}
		return col;
	}

	/** Appends values to a field's column. */
	public void addField(String field, Object... values) {
		List<Object> col = column(field);
		for (Object v : values) {
			col.add(v);
		}
	}

	/** Appends a row; the values follow the fields given to the constructor. */
	public void addRow(Object... values) {
		int row = getCount();
		for (int i = 0; i < values.length && i < fields.size(); i++) {
			set(fields.get(i), values[i], row);
		}
	}

	/** Sets one cell. */
	public void set(String field, Object value, int row) {
		List<Object> col = column(field);
		while (col.size() <= row) {
			col.add(null);
		}
		col.set(row, value);
	}

	public Object get(String field, int row) {
		List<Object> col = columns.get(field);
		return col == null || row >= col.size() ? null : col.get(row);
	}

	public List<String> getFields() {
		return fields;
	}

	public boolean hasValue(String field, int row) {
		List<Object> col = columns.get(field);
		return col != null && row < col.size();
	}

	/** Number of rows: the longest column. */
	public int getCount() {
		int n = 0;
		for (List<Object> col : columns.values()) {
			n = Math.max(n, col.size());
		}
		return n;
	}

	public void clear() {
		for (List<Object> col : columns.values()) {
			col.clear();
		}
	}
}
