// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * A column of the common filter area; can show a combo of values.
 */
public class CommonFilterColumn extends FilterColumn {

	private List<ComboItem> comboItems = new ArrayList<>();
	private String type;

	public CommonFilterColumn(String fieldName) {
		super(fieldName);
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
