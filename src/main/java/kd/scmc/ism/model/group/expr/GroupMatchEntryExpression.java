/*
 * Builds the same all-factors-must-match expression one dimension at a time, with each factor
 * allowing a single group id.
 */
package kd.scmc.ism.model.group.expr;

import java.util.Collections;

/**
 * 分录分组条件表达式：由价格规则分录上的分组维度逐个加入因子，每个因子只有一个分组
 */
public class GroupMatchEntryExpression extends GroupMatchCondtionExpression {

	/**
	 * 加入分组因子
	 * 
	 * @param modelKey
	 *            模型字段
	 * @param groupId
	 *            分组ID
	 * @param groupRelationId
	 *            分组标准ID
	 */
	public void addFactor(String modelKey, Long groupId, Long groupRelationId) {
		// A null or 0 group adds no factor, so that dimension places no constraint on the match.
		if (groupId == null || groupId.longValue() == 0L) {
			return;
		}
		addGroupFactor(modelKey, Collections.singleton(groupId), groupRelationId);
	}
}
