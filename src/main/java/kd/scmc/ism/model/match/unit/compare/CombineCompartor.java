/*
 * Chains comparators so that a later one only breaks ties left by the earlier ones.
 */
package kd.scmc.ism.model.match.unit.compare;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 组合比较器：按加入顺序依次比较，前一个比较器相等时才使用后一个
 */
public class CombineCompartor implements Comparator<AbstractMatchUnit> {

	private final List<Comparator<AbstractMatchUnit>> comparators = new ArrayList<>(4);

	public void addComparator(Comparator<AbstractMatchUnit> comparator) {
		comparators.add(comparator);
	}

	@Override
	public int compare(AbstractMatchUnit unit1, AbstractMatchUnit unit2) {
		// Example: with priority then date, equal priorities fall through to the date. With no
		// comparators added, every pair compares equal.
		for (Comparator<AbstractMatchUnit> comparator : comparators) {
			int result = comparator.compare(unit1, unit2);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
