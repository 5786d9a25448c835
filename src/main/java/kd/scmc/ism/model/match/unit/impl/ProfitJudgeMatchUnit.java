/*
 * Holds a profit judgement record: the bill type it applies to, the bill fields for the supplier
 * and counterpart profit centers, and an optional bill filter parsed into the inherited
 * expression.
 */
package kd.scmc.ism.model.match.unit.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.control.FilterGridUtils;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;

import org.apache.commons.lang.StringUtils;

public class ProfitJudgeMatchUnit extends AbstractExpressionUnit{
	
	private String billEntityType;
	
	private BillFieldInfo supProfitKey;
	private BillFieldInfo demProfitKey;
	

	protected ProfitJudgeMatchUnit(DynamicObject resultObj) {
		super(resultObj);
		String billtype = resultObj.getDynamicObject("bill").getString("number");
		this.billEntityType=billtype;
		
		supProfitKey= BillFieldInfo.build(resultObj.getString("profitcenterkey"));
		demProfitKey= BillFieldInfo.build(resultObj.getString("cpprofitcenterkey"));
	}
	
	public static ProfitJudgeMatchUnit build(DynamicObject obj) {
		ProfitJudgeMatchUnit matchUnit = new ProfitJudgeMatchUnit(obj);
		// The filter is parsed after construction because parsing needs the bill entity type that
		// the constructor sets.
		matchUnit.parseBillFilter();
		return matchUnit;
	}
	
	
	private void parseBillFilter() {
		String filterStr = this.getResultObject().getString("billfilterstr_tag");
		// An empty filter text leaves no expression set.
		if (StringUtils.isNotEmpty(filterStr))	{
			this.setExpr(FilterGridUtils.filterTextToExpression(this.getBillEntityType(),filterStr));
		}
	}
	
	public String getBillEntityType() {
		return billEntityType;
	}
	
	public BillFieldInfo getSupProfitKey() {
		return supProfitKey;
	}
	
	public BillFieldInfo getDemProfitKey() {
		return demProfitKey;
	}

}
