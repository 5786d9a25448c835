// Stand-in for the host platform: the properties of a data entity type, in order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	public boolean containsKey(String name) {
		for (IDataEntityProperty p : this) {
			if (p.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
