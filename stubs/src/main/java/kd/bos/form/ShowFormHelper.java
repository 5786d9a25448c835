// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

	/**
	 * A list (F7) page over the records of the given entity.
	 */
	public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
		ListShowParameter param = new ListShowParameter();
		param.setBillFormId(entityNumber);
		param.setMultiSelect(isMultiSelect);
		param.setLookUp(true);
		param.getOpenStyle().setShowType(ShowType.Modal);
		return param;
	}
}
