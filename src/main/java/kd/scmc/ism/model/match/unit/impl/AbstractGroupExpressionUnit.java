/*
 * Extends condition matching with a data-group test. The expression and field conditions run
 * first, then the group condition decides, using the classifier and control checker set on the
 * unit.
 */
package kd.scmc.ism.model.match.unit.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.group.DataGroupClassfier;
import kd.scmc.ism.model.group.expr.GroupMatchCondtionExpression;
import kd.scmc.ism.model.match.entity.MatchArgs;

/**
 * 分组条件匹配单元：在表达式、条件之外，还要求单据模型的字段值属于配置的分组
 */
public abstract class AbstractGroupExpressionUnit extends AbstractConditionMatchUnit {

	/**
	 * 分组条件
	 */
	private GroupMatchCondtionExpression groupCondition = null;

	/**
	 * 分组分类器，提供数据所属的分组
	 */
	private DataGroupClassfier classfier = null;

	protected AbstractGroupExpressionUnit(DynamicObject resultObject) {
		super(resultObject);
	}

	protected void setGroupCondition(GroupMatchCondtionExpression groupCondition) {
		this.groupCondition = groupCondition;
	}

	public void setClassfier(DataGroupClassfier classfier) {
		this.classfier = classfier;
	}

	@Override
	public boolean isMatch(MatchArgs args) {
		if (!super.isMatch(args)) {
			return false;
		}
		// A missing or empty group condition accepts. The classifier is passed as set, possibly
		// null, so set it before matching when groups are configured.
		if (groupCondition == null || groupCondition.isEmpty()) {
			return true;
		}
		return groupCondition.isMatch(args.getBillModel(), classfier, getChecker());
	}
}
