/*
 * Orders match units newest first by the createtime of their result objects, because it compares
 * the second date to the first.
 */
package kd.scmc.ism.model.match.unit.compare;

import java.util.Comparator;
import java.util.Date;

import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

public class CreateTimeCompartor implements Comparator<AbstractMatchUnit> {
	public int compare(AbstractMatchUnit unit1, AbstractMatchUnit unit2) {
		Date d1 = unit1.getResultObject().getDate("createtime");
		Date d2 = unit2.getResultObject().getDate("createtime");
		return d2.compareTo(d1);
	}

}
