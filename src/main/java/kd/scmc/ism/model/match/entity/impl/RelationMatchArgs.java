/*
 * Carries the inputs for matching a bill to a settlement relation: either a relation found through
 * the bill, or a supplier and demand org pair with an optional business direction. setSupAndDem
 * writes the org ids and direction into the addition info under "settleorg", "owner" and
 * "bizdirect", the keys RelationGroupStrategy reads to build lookup keys. canDoMatch reports
 * whether enough was set.
 */
package kd.scmc.ism.model.match.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.match.entity.MatchArgs;

public class RelationMatchArgs extends MatchArgs {

	private DynamicObject settleRelation;//通过BILL->SETTLE关系
	private DynamicObject supplierOrg;//供应组织 对应可能的结算组织
	private DynamicObject demandOrg;//需求组织 对应可能的所属组织

	private boolean orgPresentSettle = false;//有单据含有不显示的组织下的明细

	public RelationMatchArgs(ISettleBillModel billModel) {
		super(billModel.getId(), billModel);
	}

	public void setSettleRelation(DynamicObject settleRelation) {
		if(settleRelation != null) {
			this.settleRelation = settleRelation;
			// A null relation is ignored, so an earlier relation and result id stay in place.
			this.setResultId(DynamicObjectUtil.getPkValue(settleRelation));
		}
	}

	public void setSupAndDem(DynamicObject supplierOrg, DynamicObject demandOrg, String direct) {
		// Only objects of entity type bos_org are accepted; anything else leaves the field and its
		// key unset, which can make canDoMatch false.
		if(supplierOrg != null && "bos_org".equals(supplierOrg.getDataEntityType().getName())) {
			this.supplierOrg = supplierOrg;
			this.putAddtionInfo("settleorg", DynamicObjectUtil.getPkValue(supplierOrg));
		}
		if(demandOrg != null && "bos_org".equals(demandOrg.getDataEntityType().getName())) {
			this.demandOrg = demandOrg;
			this.putAddtionInfo("owner", DynamicObjectUtil.getPkValue(demandOrg));
		}
		//默认业务方向
		if(StringUtils.isNotEmpty(direct)) {
			this.putAddtionInfo("bizdirect", direct);
		}
	}

	public DynamicObject getSettleRelation() {
		return settleRelation;
	}

	public DynamicObject getSupplierOrg() {
		return supplierOrg;
	}

	public DynamicObject getDemandOrg() {
		return demandOrg;
	}

	public boolean canDoMatch() {
		// True with a relation alone, or with both orgs set even without a relation.
		return (this.settleRelation != null) || (supplierOrg!=null && demandOrg!=null);

	}

	public boolean isOrgPresentSettle() {
		return orgPresentSettle;
	}

	public void setOrgPresentSettle(boolean orgPresentSettle) {
		this.orgPresentSettle = orgPresentSettle;
	}

}
