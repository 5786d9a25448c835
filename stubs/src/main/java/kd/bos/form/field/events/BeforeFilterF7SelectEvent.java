// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * F7 of a field in a list's filter panel.
 */
public class BeforeFilterF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String fieldName;
	private final List<QFilter> customQFilters = new ArrayList<>();

	public BeforeFilterF7SelectEvent(Object source, String fieldName) {
		super(source);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}
}
