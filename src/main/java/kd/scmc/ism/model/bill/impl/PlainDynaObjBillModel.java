/*
 * Exposes a full bill DynamicObject as a settle bill model addressed by dotted field paths. Reads
 * walk the path one segment at a time. Writes resolve the parent path with a read, then set the
 * last segment on whatever object that read finds.
 */
package kd.scmc.ism.model.bill.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.ISettleBillModel;

/**
 * 单据对象模型：直接包装完整的单据对象，字段为单据上的字段路径，如 org.number、billentry.material
 * <p>
 * 路径经过分录时取分录第一行的值
 */
public class PlainDynaObjBillModel implements ISettleBillModel {

	private final DynamicObject obj;

	public PlainDynaObjBillModel(DynamicObject obj) {
		this.obj = obj;
	}

	@Override
	public long getId() {
		return DynamicObjectUtil.getPkValue(obj);
	}

	@Override
	public String getBillEntityType() {
		return obj.getDataEntityType().getName();
	}

	@Override
	public Object getValue(String key) {
		// For example, "billentry.material" reads billentry, finds a collection, takes row 0 and
		// reads material from it; a missing row or a non-object step ends the walk with null.
		String[] keys = key.split("\\.");
		Object value = obj;
		for (String fieldKey : keys) {
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				value = rows.isEmpty() ? null : rows.get(0);
			}
			if (!(value instanceof DynamicObject)) {
				return null;
			}
			value = ((DynamicObject) value).get(fieldKey);
		}
		return value;
	}

	@Override
	public void setValue(String key, Object value) {
		int idx = key.lastIndexOf('.');
		if (idx < 0) {
			obj.set(key, value);
			return;
		}
		// The parent path goes through getValue, so a path through an entry writes into its first
		// row; if no parent object is found, the value is dropped without error.
		Object parent = getValue(key.substring(0, idx));
		if (parent instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) parent;
			parent = rows.isEmpty() ? null : rows.get(0);
		}
		if (parent instanceof DynamicObject) {
			((DynamicObject) parent).set(key.substring(idx + 1), value);
		}
	}

	@Override
	public DynamicObject getObj() {
		return obj;
	}
}
