/*
 * Matches a bill against one price rule entry: the bill's biztime must fall within the entry's
 * effective dates, and then the inherited expression and group checks apply. initDirectDim turns
 * the entry's direct dimension values into an AND-joined equality expression, and initGroupDim
 * collects its group dimensions into a group condition.
 */
package kd.scmc.ism.model.match.unit.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QFilter;
import kd.scmc.ism.business.helper.MatchConditionHelper;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.group.expr.GroupMatchEntryExpression;
import kd.scmc.ism.model.mapcfg.fieldinfo.MatchFieldInfo;
import kd.scmc.ism.model.match.entity.MatchArgs;

public class PriceRuleEntryMatchUnit extends AbstractGroupExpressionUnit{

	public static PriceRuleEntryMatchUnit build(DynamicObject resultObject) {
		PriceRuleEntryMatchUnit unit = new PriceRuleEntryMatchUnit(resultObject);
        return unit;
    }
	
	protected PriceRuleEntryMatchUnit(DynamicObject resultObject) {
		super(resultObject);
	}
	
	@Override
	public boolean isMatch(MatchArgs args) {
		// The date window is checked first, so the inherited match runs only for effective
		// entries.
		return isEffective(args.getBillModel()) && super.isMatch(args);
	}
	
	private boolean isEffective(ISettleBillModel model) {
		Date startDate = this.getResultObject().getDate("entrystarteffectivedate");
		Date endDate = this.getResultObject().getDate("entryendeffectivedate");
		Date bizTime = null;
		if (model != null) {
			// A missing model, or a biztime that is not a Date, passes null to the effectiveness
			// helper.
			bizTime = model.getValue("biztime") instanceof Date ? 
					(Date)model.getValue("biztime"):null;
		}
		return MatchConditionHelper.isOnEffective(bizTime, startDate, endDate);
	}
	
	/**
	 * 初始化直接维度设置
	 * 
	 * @param directMatchFields
	 */
	public void initDirectDim(List<MatchFieldInfo> directMatchFields) {
		DynamicObject priceRuleEntry = this.getResultObject();
		
		StringBuilder exprBuilder = new StringBuilder();
		boolean addAnd = false;
		
		for (MatchFieldInfo info : directMatchFields) {
			String dimKey = info.getMatchDimKey();
			String modelKey = info.getModelKey();
			Object value = priceRuleEntry.get(dimKey);
			// Null values and empty strings are skipped, so unset dimensions add no condition, and
			// reference values are compared by their master id.
			if (value == null) {
				continue;
			}
			if (value instanceof DynamicObject) {
				value = getMasterObjectId((DynamicObject) value);
			} else if (value instanceof String && StringUtils.isEmpty((String) value)) {
				continue;
			}
			
			// The AND separator goes before every term except the first, so two set fields give
			// the first filter, AND, then the second filter.
			if (addAnd) {
				exprBuilder.append(" AND ");
			} else {
				addAnd = true;
			}
			exprBuilder.append(new QFilter(modelKey, "=", value));
		}
		String expression = exprBuilder.toString();
		// If every dimension was skipped, no expression is set.
		if (StringUtils.isNotEmpty(expression)) {
			super.setExpr(new BOSExpression(expression));
		}
	}
  

	/**
	 * 初始化组合维度设置
	 * 
	 * @param groupMatchFields
	 */
	public void initGroupDim(List<MatchFieldInfo> groupMatchFields) {
		GroupMatchEntryExpression conditions = new GroupMatchEntryExpression();
		DynamicObject groupObj;
		for (MatchFieldInfo fieldInfo : groupMatchFields) {
			String dimKey = fieldInfo.getMatchDimKey();
			groupObj = this.getResultObject().getDynamicObject(dimKey);
			// Unset group dimensions are skipped, but the group condition is set even when no
			// factor was added.
			if (groupObj == null) {
				continue;
			}
			conditions.addFactor(fieldInfo.getModelKey(), DynamicObjectUtil.getPkValue(groupObj),
					DynamicObjectUtil.getPkValue(fieldInfo.getGroupRelation()));
		}
		super.setGroupCondition(conditions);
	}
  
}
