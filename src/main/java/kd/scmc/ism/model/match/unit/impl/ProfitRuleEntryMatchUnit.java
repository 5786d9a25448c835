/*
 * Profit rule entries match exactly like price rule entries, and the private constructor leaves
 * build as the way to create one.
 */
package kd.scmc.ism.model.match.unit.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 利润计算规则分录匹配单元
 *
 */
public class ProfitRuleEntryMatchUnit extends PriceRuleEntryMatchUnit {

	public static ProfitRuleEntryMatchUnit build(DynamicObject resultObject) {
		ProfitRuleEntryMatchUnit unit = new ProfitRuleEntryMatchUnit(resultObject);
		return unit;
	}

	private ProfitRuleEntryMatchUnit(DynamicObject resultObject) {
		super(resultObject);
	}

}
