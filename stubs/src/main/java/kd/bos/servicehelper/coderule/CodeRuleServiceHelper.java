// Stand-in for the host platform: bill numbering. An entity's rule is the enabled bos_coderule record whose
// bizobject names it; a number is the rule's prefix and the next value of the rule's counter.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class CodeRuleServiceHelper {

	private static final String CODE_RULE = "bos_coderule";

	/**
	 * Counters live only in memory, so each run restarts every rule at 1, where the host keeps the
	 * sequence in its database.
	 */
	private static final Map<String, Long> COUNTERS = new HashMap<>();

	/** The entity's rule, or null when it has none. */
	public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId) {
		List<DynamicObject> rules = Store.find(CODE_RULE, new QFilter("bizobject", "=", entityNumber));
		for (DynamicObject rule : rules) {
			Object enable = rule.get("enable");
			// a rule switched off (false or "0") does not number
			if (Boolean.FALSE.equals(enable) || "0".equals(enable)) {
				continue;
			}
			String prefix = rule.getString("prefix");
			Object length = rule.get("seriallength");
			int serialLength = length instanceof Number && ((Number) length).intValue() > 0
					? ((Number) length).intValue() : 5;
			return new CodeRuleInfo(rule.getPkValue(), prefix == null ? "" : prefix, serialLength);
		}
		return null;
	}

	/**
	 * dataObject is ignored here, so no part of the number is taken from the bill.
	 */
	public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataObject) {
		return next(codeRule);
	}

	/** count numbers of the entity's rule, or null when the entity has none. */
	public static String[] getBatchNumber(String entityNumber, DynamicObject dataObject, String orgId, int count) {
		CodeRuleInfo codeRule = getCodeRule(entityNumber, dataObject, orgId);
		if (codeRule == null) {
			return null;
		}
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++) {
			numbers[i] = next(codeRule);
		}
		return numbers;
	}

	private static String next(CodeRuleInfo codeRule) {
		long value;
		synchronized (COUNTERS) {
			String key = String.valueOf(codeRule.getId());
			value = COUNTERS.getOrDefault(key, 0L) + 1;
			COUNTERS.put(key, value);
		}
		String serial = String.valueOf(value);
		StringBuilder number = new StringBuilder(codeRule.getPrefix());
		for (int i = serial.length(); i < codeRule.getSerialLength(); i++) {
			number.append('0');
		}
		return number.append(serial).toString();
	}
}
