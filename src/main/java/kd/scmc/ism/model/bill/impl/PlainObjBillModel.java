/*
 * Wraps one flat query row as a settle bill model: field keys are the row's own column names, the
 * id comes from the "id" column, and the entity type is whatever the caller passed to the
 * constructor.
 */
package kd.scmc.ism.model.bill.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.bill.ISettleBillModel;

/**
 * 平铺单据模型：包装按字段查询得到的单据数据行（如 QueryServiceHelper.query 的结果），字段即查询字段
 */
public class PlainObjBillModel implements ISettleBillModel {

	private final DynamicObject obj;

	private final String billEntityType;

	public PlainObjBillModel(DynamicObject obj, String billEntityType) {
		this.obj = obj;
		this.billEntityType = billEntityType;
	}

	@Override
	public long getId() {
		return obj.getLong("id");
	}

	@Override
	public String getBillEntityType() {
		return billEntityType;
	}

	@Override
	public Object getValue(String key) {
		return obj.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		obj.set(key, value);
	}

	@Override
	public DynamicObject getObj() {
		return obj;
	}
}
