/*
 * Holds a settlement judgement record: the bill type it applies to, bill fields for settle org,
 * owner org and settlement relation, and an optional bill filter parsed into the inherited
 * expression. build parses the filter with the regular parser, while buildIgnoreStatus uses the
 * audit-based parser instead. The is-methods report which fields are configured and whether the
 * judge type is 1.
 */
package kd.scmc.ism.model.match.unit.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.control.FilterGridUtils;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;

import org.apache.commons.lang.StringUtils;

public class SettleJudgeMatchUnit extends AbstractExpressionUnit{
	
	private String billEntityType;
	
	private BillFieldInfo settleOrgKey;
	private BillFieldInfo ownerOrgKey;
	private BillFieldInfo settleRelationKey;
	
	
	public static SettleJudgeMatchUnit build(DynamicObject obj) {
		SettleJudgeMatchUnit settleJudgeMatchUnit = new SettleJudgeMatchUnit(obj);
		settleJudgeMatchUnit.parseBillFilter();
		return settleJudgeMatchUnit;
	}
	
	//构建匹配单元，单据条件按审核口径解析
	public static SettleJudgeMatchUnit buildIgnoreStatus(DynamicObject obj) {
		// This is the same construction as build, and only the filter parsing step differs.
		SettleJudgeMatchUnit settleJudgeMatchUnit = new SettleJudgeMatchUnit(obj);
		settleJudgeMatchUnit.parseBillFilterIgnoreStatus();
		return settleJudgeMatchUnit;
	}
	
	
	private SettleJudgeMatchUnit(DynamicObject resultObj) {
		super(resultObj);
		String billtype = resultObj.getDynamicObject("bill").getString("number");
		this.billEntityType=billtype;
		settleOrgKey= BillFieldInfo.build(resultObj.getString("balanceorg"));
		ownerOrgKey= BillFieldInfo.build(resultObj.getString("ownerorg"));
		// Each key comes from a string field of the record, and the is-config methods treat a null
		// build result as unconfigured.
		settleRelationKey =BillFieldInfo.build(resultObj.getString("settlerelation"));
	}
	
	private void parseBillFilterIgnoreStatus() {
		String filterStr = this.getResultObject().getString("billfilterstr_tag");
		if (StringUtils.isNotEmpty(filterStr))	{
			this.setExpr(FilterGridUtils.filterTextToExpressionByAudit(this.getBillEntityType(),filterStr));
		}
	}
	
	private void parseBillFilter() {
		String filterStr = this.getResultObject().getString("billfilterstr_tag");
		if (StringUtils.isNotEmpty(filterStr))	{
			this.setExpr(FilterGridUtils.filterTextToExpression(this.getBillEntityType(),filterStr));
		}
	}
	
	public BillFieldInfo getSettleOrgKey() {
		return settleOrgKey;
	}

	public BillFieldInfo getOwnerOrgKey() {
		return ownerOrgKey;
	}

	public BillFieldInfo getSettleRelationKey() {
		return settleRelationKey;
	}

	public String getBillEntityType() {
		return billEntityType;
	}

	public boolean isConfigSettleRelation() {
		return settleRelationKey != null;
	}
	
	public boolean isConfigSupAndDem() {
		// Both the owner and settle org fields must be configured.
		return ownerOrgKey !=null && settleOrgKey != null;
	}
	
	public boolean isOrgPresent() {
		// The value is compared as a string, so only the exact text 1 counts.
		return "1".equals(this.getResultObject().getString("judgetype"));
	}

	
}
