/*
 * Pairs a source bill object with the bill generated from it. Both are fixed at construction and
 * returned as the same objects.
 */
package kd.sdk.scmc.ism.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结算单生成信息：来源单据与生成的目标单据
 */
public class SettleGenInfo {

	private DynamicObject srcObjBill;
	private DynamicObject targetObjBill;

	public SettleGenInfo(DynamicObject srcObjBill, DynamicObject targetObjBill) {
		this.srcObjBill = srcObjBill;
		this.targetObjBill = targetObjBill;
	}

	public DynamicObject getSrcObjBill() {
		return srcObjBill;
	}

	public DynamicObject getTargetObjBill() {
		return targetObjBill;
	}
}
