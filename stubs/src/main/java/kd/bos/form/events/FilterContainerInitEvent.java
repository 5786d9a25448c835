// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {

	private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

	public List<FilterColumn> getCommonFilterColumns() {
		return commonFilterColumns;
	}
}
