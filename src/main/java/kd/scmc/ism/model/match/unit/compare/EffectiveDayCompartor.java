/*
 * Orders units by a configurable date field, latest first; the shared instance reads
 * starteffectivedate.
 */
package kd.scmc.ism.model.match.unit.compare;

import java.util.Comparator;
import java.util.Date;

import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 按生效日期降序：生效日期晚的在前，未设置生效日期的在最后
 */
public class EffectiveDayCompartor implements Comparator<AbstractMatchUnit> {

	private static final EffectiveDayCompartor INSTANCE = new EffectiveDayCompartor("starteffectivedate");

	/**
	 * 生效日期字段
	 */
	private final String dateKey;

	public EffectiveDayCompartor(String dateKey) {
		this.dateKey = dateKey;
	}

	public static EffectiveDayCompartor getInstance() {
		return INSTANCE;
	}

	@Override
	public int compare(AbstractMatchUnit unit1, AbstractMatchUnit unit2) {
		Date d1 = unit1.getResultObject().getDate(dateKey);
		Date d2 = unit2.getResultObject().getDate(dateKey);
		if (d1 == null || d2 == null) {
			// Nulls go last: a null d1 against a set d2 returns 1, moving unit1 after unit2.
			return d1 == null ? (d2 == null ? 0 : 1) : -1;
		}
		// Reversed arguments give descending order: if d1 is later, the result is negative and
		// unit1 comes first.
		return d2.compareTo(d1);
	}
}
