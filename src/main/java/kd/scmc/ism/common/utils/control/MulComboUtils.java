/*
 * Fills a multi-select combo with one item per bill entity object, captioned by its name and
 * valued by its number, then hands the whole list to the control at once.
 */
package kd.scmc.ism.common.utils.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;

/**
 * 多选下拉控件工具
 */
public class MulComboUtils {

	private MulComboUtils() {
	}

	/**
	 * 以单据对象填充多选下拉：选项名称为单据名称，选项值为单据编码
	 *
	 * @param bills 单据对象（bos_billmainentity）
	 * @param mulComboEdit 多选下拉控件
	 */
	public static void fillsWithBill(Collection<DynamicObject> bills, MulComboEdit mulComboEdit) {
		List<ComboItem> items = new ArrayList<>(bills.size());
		for (DynamicObject bill : bills) {
			// Null entries are skipped, so the combo can end up with fewer items than the
			// collection holds.
			if (bill == null) {
				continue;
			}
			items.add(new ComboItem(new LocaleString(bill.getString("name")), bill.getString("number")));
		}
		mulComboEdit.setComboItems(items);
	}
}
