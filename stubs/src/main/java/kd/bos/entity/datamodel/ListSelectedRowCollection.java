// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	public Object[] getPrimaryKeyValues() {
		Set<Object> pks = new LinkedHashSet<>();
		for (ListSelectedRow row : this) {
			pks.add(row.getPrimaryKeyValue());
		}
		return pks.toArray();
	}
}
