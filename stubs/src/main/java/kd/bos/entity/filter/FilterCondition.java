// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A filter set up in a condition editor: rows of field, compare operator and value, joined by
 * and/or with optional brackets.
 */
public class FilterCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<SimpleFilterRow> filterRow) {
		this.filterRow = filterRow;
	}
}
