// Stand-in for the host platform: the rows of an entry (or any list of dynamic objects).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType itemType;
	private Object parent;

	public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType == null ? new DynamicObjectType("row") : itemType);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (row != null && parent != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		if (row != null && parent != null) {
			row.setParent(parent);
		}
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			add(row);
		}
		return !rows.isEmpty();
	}
}
