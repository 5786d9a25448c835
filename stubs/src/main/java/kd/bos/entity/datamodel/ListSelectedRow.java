// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.datamodel;

import java.io.Serializable;

/**
 * A selected row of a list: the bill's pk and, for entry lists, the entry key and entry pk.
 */
public class ListSelectedRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object primaryKeyValue;
	private Object entryPrimaryKeyValue;
	private String entryEntityKey;
	private String formID;
	private String billNo;
	private boolean selected = true;

	public ListSelectedRow() {
	}

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public ListSelectedRow(Object primaryKeyValue, boolean selected) {
		this.primaryKeyValue = primaryKeyValue;
		this.selected = selected;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}

	public String getEntryEntityKey() {
		return entryEntityKey;
	}

	public void setEntryEntityKey(String entryEntityKey) {
		this.entryEntityKey = entryEntityKey;
	}

	public void setFormID(String formID) {
		this.formID = formID;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	@Override
	public String toString() {
		return String.valueOf(primaryKeyValue) + (entryPrimaryKeyValue == null ? "" : "/" + entryEntityKey + ":" + entryPrimaryKeyValue);
	}
}
