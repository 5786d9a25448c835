/*
 * Builds a settlement relation from a multi-organization relation object. The header supplier and
 * demand ids come from its settleorg and owner references, and each settlerelationdetail row
 * becomes an entry unless the mapper reports that its two organizations belong to the same
 * corporation.
 */
package kd.scmc.ism.model.relation.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.common.model.mapper.OrgInfoMapper;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 多组织似有公司类型结算关系
 */
public class OrgPresentComRelationModel extends AbstractRelationModel {

	/**
	 * @param relationObj 多组织关系对象
	 * @param billModel 参与单据生成的供需关系
	 * @param mapper 内部公司分录映射对象
	 */
	public OrgPresentComRelationModel(DynamicObject relationObj, SettleBillModel billModel, OrgInfoMapper mapper) {
		super(relationObj, billModel);
		this.setSupplierId(DynamicObjectUtil.getPkValue(relationObj.getDynamicObject("settleorg")));
		this.setDemandId(DynamicObjectUtil.getPkValue(relationObj.getDynamicObject("owner")));
		DynamicObjectCollection entries = relationObj.getDynamicObjectCollection("settlerelationdetail");
		for (DynamicObject entry : entries) {
			Long supplierId = DynamicObjectUtil.getPkValue(entry.getDynamicObject("supplier"));
			Long demandId = DynamicObjectUtil.getPkValue(entry.getDynamicObject("demand"));

			// Rows whose supplier and demand share a corporation are dropped, so the model may end
			// with fewer entries than the collection, or with none.
			if (!mapper.isSameCorporation(supplierId, demandId)) {
				this.addEntry(new RelationEntryModel(supplierId, demandId, entry));
			}
		}
	}
}
