/*
 * Builds match arguments for a bill model with an extra id entry holding the owning bill's ID, so
 * that matching considers only the entries belonging to that one bill, such as a generation
 * scheme.
 */
package kd.scmc.ism.business.helper;

import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.match.entity.MatchArgs;

/**
 * 匹配参数构建助手类
 */
public class MatchArgsHelper {

	private MatchArgsHelper() {
	}

	/**
	 * 构建按分录所属单据ID分组匹配的参数：只在指定单据（如生单方案）的分录中匹配
	 * 
	 * @param billModel 参与匹配的单据模型
	 * @param mainId    分录所属的单据ID
	 * @return 匹配参数
	 */
	public static MatchArgs buildEntryIdMatchArgs(ISettleBillModel billModel, long mainId) {
		MatchArgs matchArgs = MatchArgs.buildMatch(billModel);
		matchArgs.putAddtionInfo("id", mainId);
		return matchArgs;
	}
}
