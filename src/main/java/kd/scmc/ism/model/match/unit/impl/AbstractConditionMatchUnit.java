/*
 * Adds a per-field value filter on top of the expression check. initCondition reads the rows of
 * matchconditions once into a map from field to allowed ids. isMatch passes only when the
 * expression holds and every field's bill value, as an id or as a master id from the control
 * checker, is in its set. Subclasses must call initCondition, or no condition applies.
 */
package kd.scmc.ism.model.match.unit.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.group.expr.GroupMatchCondtionExpression;
import kd.scmc.ism.model.match.entity.MatchArgs;

/**
 * 条件匹配单元：结果数据的匹配条件分录（matchconditions）中，每行给出一个模型字段（conditiondimkey）
 * 和允许的值ID集合（conditionvaluestr_tag）。单据模型在每个条件字段上的值都在允许的集合中时匹配
 */
public abstract class AbstractConditionMatchUnit extends AbstractExpressionUnit {

	/**
	 * key 模型字段 value 允许的值ID
	 */
	private final Map<String, Set<Long>> conditions = new HashMap<>(16);

	/**
	 * 控制信息，用于取基础资料的主数据ID
	 */
	private CtrlInfoChecker checker;

	protected AbstractConditionMatchUnit(DynamicObject resultObject) {
		super(resultObject);
	}

	/**
	 * 初始化匹配条件
	 */
	protected void initCondition() {
		DynamicObjectCollection entries = getResultObject().getDynamicObjectCollection("matchconditions");
		if (entries == null) {
			return;
		}
		for (DynamicObject entry : entries) {
			String dimKey = entry.getString("conditiondimkey");
			if (StringUtils.isEmpty(dimKey)) {
				continue;
			}
			// Rows with the same field merge, so their allowed ids form one union set.
			Set<Long> ids = conditions.get(dimKey);
			if (ids == null) {
				ids = new HashSet<>(16);
				conditions.put(dimKey, ids);
			}
			ids.addAll(GroupMatchCondtionExpression.parseGroupIds(entry.getString("conditionvaluestr_tag")));
		}
	}

	private static Long toId(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Only untrimmed digit text converts; other text gives null and so never matches.
		if (value != null && String.valueOf(value).matches("-?\\d+")) {
			return Long.valueOf(String.valueOf(value));
		}
		return null;
	}

	@Override
	public boolean isMatch(MatchArgs args) {
		// The expression runs first and short-circuits, so conditions are only checked for bills
		// it accepts.
		return super.isMatch(args) && isConditionMatch(args.getBillModel());
	}

	private boolean isConditionMatch(ISettleBillModel billModel) {
		// No conditions means a match even when the bill model is null.
		if (conditions.isEmpty()) {
			return true;
		}
		if (billModel == null) {
			return false;
		}
		// Every condition must hold. An empty value is not in any allowed set, so it fails.
		for (Map.Entry<String, Set<Long>> condition : conditions.entrySet()) {
			Object value = billModel.getValue(condition.getKey());
			if (!isInIds(value, condition.getValue())) {
				return false;
			}
		}
		return true;
	}

	private boolean isInIds(Object value, Set<Long> ids) {
		if (value instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) value;
			// Example: a reference with key 501 whose master id is 500 matches an allowed set
			// holding either 501 or 500.
			return ids.contains(DynamicObjectUtil.getPkValue(obj)) || ids.contains(getMasterObjectId(obj));
		}
		Long id = toId(value);
		return id != null && ids.contains(id);
	}

	/**
	 * 基础资料的主数据ID，未设置控制信息时取ID
	 */
	protected Long getMasterObjectId(DynamicObject obj) {
		if (obj == null) {
			return 0L;
		}
		if (checker != null) {
			return checker.getMasterId(obj);
		}
		return DynamicObjectUtil.getPkValue(obj);
	}

	@Override
	protected Long getObjectId(DynamicObject obj) {
		// Makes expression variables that are references evaluate as master ids, keeping them
		// comparable with condition ids.
		return getMasterObjectId(obj);
	}

	public void setChecker(CtrlInfoChecker checker) {
		this.checker = checker;
	}

	public CtrlInfoChecker getChecker() {
		return checker;
	}
}
