// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of list plug-ins: the list's filter events and its selected rows.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {

	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	/** The host sets the rows the user selected in the list. */
	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
	}

	public void setFilter(SetFilterEvent e) {
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
	}
}
