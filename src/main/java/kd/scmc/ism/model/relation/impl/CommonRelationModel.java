/*
 * Builds a fixed settlement path from its saved record. The parties come from the header's
 * settleorg and owner, and each settlerelationdetail row becomes one entry in row order. Unlike
 * the dynamic path, the header pair is not passed to the entries.
 */
package kd.scmc.ism.model.relation.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 固定结算路径：供需双方取路径表头的结算组织与所属组织，每行路径明细为一段供需关系
 */
public class CommonRelationModel extends AbstractRelationModel {

	public CommonRelationModel(DynamicObject relationObj, SettleBillModel billModel) {
		super(relationObj, billModel);
		this.setSupplierId(DynamicObjectUtil.getPkValue(relationObj.getDynamicObject("settleorg")));
		this.setDemandId(DynamicObjectUtil.getPkValue(relationObj.getDynamicObject("owner")));
		DynamicObjectCollection entries = relationObj.getDynamicObjectCollection("settlerelationdetail");
		for (DynamicObject entry : entries) {
			this.addEntry(RelationEntryModel.create(entry));
		}
	}
}
