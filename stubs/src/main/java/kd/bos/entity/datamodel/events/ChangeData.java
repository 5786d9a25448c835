// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One changed value: the data entity (head or entry row), its row index and new value.
 */
public class ChangeData {

	private final DynamicObject dataEntity;
	private final int rowIndex;
	private final Object newValue;

	public ChangeData(DynamicObject dataEntity, int rowIndex, Object newValue) {
		this.dataEntity = dataEntity;
		this.rowIndex = rowIndex;
		this.newValue = newValue;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getNewValue() {
		return newValue;
	}
}
