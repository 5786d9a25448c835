/*
 * Orders units by their priority value, highest first, with units lacking a readable priority
 * placed last.
 */
package kd.scmc.ism.model.match.unit.compare;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 按优先级（priority）降序：优先级数值大的在前，未设置优先级的在最后
 */
public class PriorityPropCompartor implements Comparator<AbstractMatchUnit> {

	private static final PriorityPropCompartor INSTANCE = new PriorityPropCompartor();

	public static PriorityPropCompartor getInstance() {
		return INSTANCE;
	}

	@Override
	public int compare(AbstractMatchUnit unit1, AbstractMatchUnit unit2) {
		Integer p1 = getPriority(unit1.getResultObject());
		Integer p2 = getPriority(unit2.getResultObject());
		if (p1 == null || p2 == null) {
			return p1 == null ? (p2 == null ? 0 : 1) : -1;
		}
		return p2.compareTo(p1);
	}

	private Integer getPriority(DynamicObject obj) {
		Object value = obj == null ? null : obj.get("priority");
		if (value instanceof Number) {
			// Fractions are truncated toward zero, so 2.7 sorts like 2.
			return ((Number) value).intValue();
		}
		// Numeric text such as " 3 " is accepted after trimming. Other text counts as no priority,
		// and digits beyond the int range make Integer.valueOf throw NumberFormatException.
		if (value != null && String.valueOf(value).trim().matches("-?\\d+")) {
			return Integer.valueOf(String.valueOf(value).trim());
		}
		return null;
	}
}
