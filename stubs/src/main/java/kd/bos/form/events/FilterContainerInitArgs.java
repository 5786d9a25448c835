// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised when a list's filter panel is built; plug-ins adjust its columns.
 */
public class FilterContainerInitArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final FilterContainerInitEvent filterContainerInitEvent;

	public FilterContainerInitArgs(Object source, FilterContainerInitEvent filterContainerInitEvent) {
		super(source);
		this.filterContainerInitEvent = filterContainerInitEvent;
	}

	public FilterContainerInitEvent getFilterContainerInitEvent() {
		return filterContainerInitEvent;
	}
}
