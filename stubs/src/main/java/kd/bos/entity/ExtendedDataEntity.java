// Stand-in for the host platform: a data entity handed to a validator.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

	private final DynamicObject dataEntity;

	/**
	 * This stub drops both indexes, while the platform's class keeps them for getDataEntityIndex
	 * and getRowIndex.
	 */
	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}
}
