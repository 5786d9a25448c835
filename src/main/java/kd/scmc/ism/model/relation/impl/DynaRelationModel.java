/*
 * Builds a settlement path whose parties are supplied by the caller instead of read from the
 * record. Every settlerelationdetail row becomes an entry carrying that same supplier and demand
 * pair, in row order.
 */
package kd.scmc.ism.model.relation.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 动态结算路径：路径上不固定组织，供需双方取单据匹配时的供应方与需求方，
 * 路径明细行只提供生成方案、价格规则等设置
 */
public class DynaRelationModel extends AbstractRelationModel {

	public DynaRelationModel(DynamicObject relationObj, SettleBillModel billModel, Long supplierId, Long demandId) {
		super(relationObj, billModel);
		this.setSupplierId(supplierId);
		this.setDemandId(demandId);
		DynamicObjectCollection entries = relationObj.getDynamicObjectCollection("settlerelationdetail");
		for (DynamicObject entry : entries) {
			this.addEntry(new RelationEntryModel(supplierId, demandId, entry));
		}
	}
}
