/*
 * Evaluates the condition functions of a generation scheme as formula expressions. Each function
 * text is parsed once and cached in this manager. For every variable in the expression, the value
 * comes from the match args' extra info when that holds the key, and otherwise from the matched
 * bill. The formula engine's result counts as true only when it is Boolean TRUE.
 */
package kd.scmc.ism.business.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.match.entity.MatchArgs;

/**
 * 生单方案的条件函数管理：函数为公式表达式，变量取匹配参数的附加信息（如 supplier、demand），
 * 其余变量取匹配单据的值；表达式结果为真时满足条件
 */
public class ConditionFunctionManager {

	private static final Log log = LogFactory.getLog(ConditionFunctionManager.class);

	/** 已解析的表达式，按函数文本缓存 */
	private final Map<String, BOSExpression> expressions = new HashMap<>(16);

	/**
	 * 执行条件函数
	 *
	 * @param args 匹配参数
	 * @param function 函数表达式
	 * @return 是否满足条件
	 */
	public boolean doExeucte(MatchArgs args, String function) {
		// The cache is keyed by the exact function text, so texts that differ only in spacing are
		// parsed separately.
		BOSExpression expr = expressions.get(function);
		if (expr == null) {
			expr = new BOSExpression(function);
			expressions.put(function, expr);
		}
		ISettleBillModel billModel = args.getBillModel();
		Map<String, Object> ctx = new HashMap<>(16);
		// Only the variables that the expression uses are filled in. For example, with vars
		// {supplier, qty} and extra info holding supplier, supplier comes from the args and qty
		// comes from the bill.
		for (String var : expr.getVars()) {
			// Values passed with the match args take precedence over the bill's own values.
			if (args.getAdditonInfo().containsKey(var)) {
				ctx.put(var, args.getAdditonInfo().get(var));
			} else {
				// With no bill model, a variable not found in the extra info is set to null.
				ctx.put(var, billModel == null ? null : billModel.getValue(var));
			}
		}
		Object result = FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
		log.info(String.format("生单方案条件函数【%s】执行结果：%s", function, result));
		// A null or non-Boolean result counts as not meeting the condition.
		return Boolean.TRUE.equals(result);
	}
}
