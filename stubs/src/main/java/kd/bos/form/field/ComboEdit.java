// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * A combo field; its items can be set at run time.
 */
public class ComboEdit extends Control {

	private List<ComboItem> comboItems = new ArrayList<>();

	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
	}
}
