// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Raised before a list loads its rows; plug-ins add filters.
 */
public class SetFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<QFilter> qFilters = new ArrayList<>();
	private String orderBy;

	public SetFilterEvent(Object source) {
		super(source);
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
