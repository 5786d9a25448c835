/*
 * Matches a price-rule header when the bill's biztime lies in the rule's effective period; the
 * check itself is made by MatchConditionHelper.isOnEffective.
 */
package kd.scmc.ism.model.match.unit.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.helper.MatchConditionHelper;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 组织间结算价格规则（表头）匹配单元：按单据业务日期判断规则是否在有效期内
 */
public class PriceRuleMatchUnit extends AbstractMatchUnit {

	public static PriceRuleMatchUnit build(DynamicObject resultObject) {
		return new PriceRuleMatchUnit(resultObject);
	}

	protected PriceRuleMatchUnit(DynamicObject resultObject) {
		super(resultObject);
	}

	@Override
	public boolean isMatch(MatchArgs args) {
		Date startDate = getResultObject().getDate("starteffectivedate");
		Date endDate = getResultObject().getDate("endeffectivedate");
		Date bizTime = null;
		ISettleBillModel model = args.getBillModel();
		// bizTime stays null when there is no model or biztime is not a Date; that null is passed
		// on unchanged.
		if (model != null && model.getValue("biztime") instanceof Date) {
			bizTime = (Date) model.getValue("biztime");
		}
		return MatchConditionHelper.isOnEffective(bizTime, startDate, endDate);
	}
}
