// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Opens the list page (bos_list) of an entity, optionally as a look-up (F7) with filters.
 */
public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private boolean multiSelect;
	private boolean lookUp;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();

	public ListShowParameter() {
		setFormId("bos_list");
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	@Override
	public String toString() {
		return "list of " + billFormId + (listFilterParameter.getQFilters().isEmpty() ? ""
				: " filter " + listFilterParameter.getQFilters()) + (getCustomParams().isEmpty() ? "" : " params=" + getCustomParams());
	}
}
