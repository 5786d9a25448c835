/*
 * Holds an optional filter expression and evaluates it against a bill model. Each variable the
 * expression names is read from the model, references become ids, and the formula engine's result
 * decides the match. Subclasses set the expression and can change how references are turned into
 * ids.
 */
package kd.scmc.ism.model.match.unit.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 表达式匹配单元：以过滤表达式判断单据模型是否匹配，未设置表达式时视为匹配
 */
public abstract class AbstractExpressionUnit extends AbstractMatchUnit {

	/**
	 * 过滤表达式
	 */
	private BOSExpression expr = null;

	protected AbstractExpressionUnit(DynamicObject resultObject) {
		super(resultObject);
	}

	protected void setExpr(BOSExpression expr) {
		this.expr = expr;
	}

	/**
	 * 表达式中用到的字段
	 * 
	 * @return 字段集合，未设置表达式时为空集合
	 */
	public Set<String> getDimKeys() {
		if (expr == null || expr.getVars() == null) {
			return Collections.emptySet();
		}
		// Returns a copy, so callers can change it freely.
		return new HashSet<>(expr.getVars());
	}

	@Override
	public boolean isMatch(MatchArgs args) {
		// Without an expression, every args match, even with no bill model.
		if (expr == null) {
			return true;
		}
		ISettleBillModel billModel = args.getBillModel();
		if (billModel == null) {
			return false;
		}
		Set<String> vars = expr.getVars();
		Map<String, Object> ctx = new HashMap<>(16);
		if (vars != null) {
			for (String var : vars) {
				ctx.put(var, getExprValue(billModel, var));
			}
		}
		Object result = FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
		// Only a Boolean true result matches; null or any other value fails.
		return Boolean.TRUE.equals(result);
	}

	/**
	 * 取表达式变量的值：先按完整字段取值，取不到时按引用路径（如 org.number）逐级取值，引用对象按ID参与计算
	 */
	protected Object getExprValue(ISettleBillModel billModel, String var) {
		Object value = billModel.getValue(var);
		// Example: for "org.number" with no such direct field, org is read from the model and then
		// its number property; a non-reference on the path gives null.
		if (value == null && var.indexOf('.') > 0) {
			String[] keys = var.split("\\.");
			value = billModel.getValue(keys[0]);
			for (int i = 1; i < keys.length && value != null; i++) {
				value = value instanceof DynamicObject ? ((DynamicObject) value).get(keys[i]) : null;
			}
		}
		if (value instanceof DynamicObject) {
			value = getObjectId((DynamicObject) value);
		}
		return value;
	}

	/**
	 * 引用对象参与计算的ID
	 */
	protected Long getObjectId(DynamicObject obj) {
		return DynamicObjectUtil.getPkValue(obj);
	}
}
