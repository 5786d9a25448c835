/*
 * Turns raw values of multi-select controls into ordered sets: basedata IDs from the rows of a
 * multi-select basedata value, and option values from a comma-joined multi-select combo string.
 */
package kd.scmc.ism.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 控件取值结果解析助手类
 */
public class ControlResultHelper {

	private ControlResultHelper() {
	}

	/**
	 * 多选基础资料的基础资料ID
	 * 
	 * @param mulBaseData 多选基础资料的值
	 * @return 基础资料ID，未选择时为空集合
	 */
	public static Set<Long> getMultiBaseIds(DynamicObjectCollection mulBaseData) {
		Set<Long> ids = new LinkedHashSet<>(16);
		if (mulBaseData == null) {
			return ids;
		}
		for (DynamicObject row : mulBaseData) {
			// Each row holds the picked record under fbasedataid. Rows without one, or with ID 0,
			// are skipped, and repeated IDs collapse in the set.
			DynamicObject baseData = row.getDynamicObject("fbasedataid");
			if (baseData != null) {
				long id = baseData.getLong("id");
				if (id != 0L) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * 多选下拉的选中值，如 ",A,B," 得到 [A, B]
	 * 
	 * @param mulComboValue 多选下拉的值
	 * @return 选中值，未选择时为空集合
	 */
	public static Set<String> getMultiSelectSet(String mulComboValue) {
		Set<String> values = new LinkedHashSet<>(16);
		if (mulComboValue == null) {
			return values;
		}
		// The value is split on commas and each piece trimmed, so ",A,B," gives empty pieces at
		// both ends that are dropped, and " A ,A" yields just [A].
		for (String value : mulComboValue.split(",")) {
			String trimmed = value.trim();
			if (!trimmed.isEmpty()) {
				values.add(trimmed);
			}
		}
		return values;
	}
}
