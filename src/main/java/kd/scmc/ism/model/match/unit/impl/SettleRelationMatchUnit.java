/*
 * A relation match unit that holds the group condition expression built from the result object's
 * "gmatchconditions" rows. Before the inherited match it adds two checks: the bill's "biztime"
 * must fall within the unit's effective dates, and, for org-present settlement, every layered org
 * must be present.
 */
package kd.scmc.ism.model.match.unit.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.business.helper.MatchConditionHelper;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.group.expr.GroupMatchCondtionExpression;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.impl.RelationMatchArgs;

/**
 * <h1> 关联匹配项目
 * <p1>存放条件组的表达式对象</p1>
 */
public class SettleRelationMatchUnit extends AbstractGroupExpressionUnit {
	public static final String MULTI_ORG_NOT_PRESENT = "multiOrgNotPresent";
	/**
	 * Both flags start true and change only through setNotAllOrgPresent.
	 */
	private boolean headOrgPresent = true;
	private boolean isAllOrgPresent = true;

	/**
	 * 构建匹配项目
	 */
	public static SettleRelationMatchUnit build(DynamicObject resultObject) {

		SettleRelationMatchUnit unit = new SettleRelationMatchUnit(resultObject);

		unit.initCondition();
		unit.initMatchCondition();

		return unit;
	}

	/**
	 * 初始化条件表达式对象
	 */
	private void initMatchCondition() {

		DynamicObjectCollection entires = getResultObject().getDynamicObjectCollection("gmatchconditions");

		GroupMatchCondtionExpression expr = GroupMatchCondtionExpression.create(entires);

		setGroupCondition(expr);
	}

	@Override
	public boolean isMatch(MatchArgs args) {
		// The checks short-circuit from left to right, so the org check can write its additional
		// info even when the inherited match then fails.
		return isEffective(args.getBillModel()) && isOrgPresentMatch(args) && super.isMatch(args);
	}

	private boolean isEffective(ISettleBillModel model) {

		Date startDate = getResultObject().getDate("starteffectivedate");
		Date endDate = getResultObject().getDate("endeffectivedate");

		// A null model passes a null business time to the date check.
		Date bizTime = null;
		if (model != null) {
			bizTime = (Date) model.getValue("biztime");
		}

		return MatchConditionHelper.isOnEffective(bizTime, startDate, endDate);
	}

	/**
	 * 是否有层级匹配的组织存在
	 */
	private boolean isOrgPresentMatch(MatchArgs args) {

		if (args instanceof RelationMatchArgs && ((RelationMatchArgs) args).isOrgPresentSettle()) {
			// The flag is recorded only when the head org was present but some other layered org
			// was not; the unit fails the match either way.
			if (headOrgPresent && !isAllOrgPresent) {
				args.putAddtionInfo(MULTI_ORG_NOT_PRESENT, true);
			}
			return isAllOrgPresent;
		} else {
			return true;
		}
	}

	/**
	 * 设置层级匹配并非都有效
	 */
	public void setNotAllOrgPresent(boolean headOrgPresent) {
		this.headOrgPresent = headOrgPresent;
		// Once called, the unit no longer matches any org-present settlement args.
		isAllOrgPresent = false;
	}

	protected SettleRelationMatchUnit(DynamicObject resultObject) {
		super(resultObject);
	}

}
