// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.filter;

/**
 * A column of a list's filter panel.
 */
public class FilterColumn {

	private String fieldName;

	public FilterColumn(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
