/*
 * Matches any input: isMatch returns true whatever the arguments, so the unit just carries its
 * result object.
 */
package kd.scmc.ism.model.match.unit.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 利润计算规则匹配单元 利润计算规则主表没有维度和过滤条件相关配置
 *
 */
public class ProfitRuleMatchUnit extends AbstractMatchUnit {

	public ProfitRuleMatchUnit(DynamicObject resultObject) {
		super(resultObject);
		
	}

	@Override
	public boolean isMatch(MatchArgs args) {
		return true;
	}

}
