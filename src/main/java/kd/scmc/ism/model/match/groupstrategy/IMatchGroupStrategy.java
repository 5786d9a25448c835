package kd.scmc.ism.model.match.groupstrategy;

import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 匹配分组策略：匹配单元与匹配参数按同一格式生成分组key
 */
public interface IMatchGroupStrategy {

	/**
	 * 由匹配单元构建分组key
	 * 
	 * @param sourceObj
	 *            匹配单元
	 * @return 分组key
	 */
	public String buildGroupKey(AbstractMatchUnit sourceObj);

	/**
	 * 由匹配参数解析分组key
	 * 
	 * @param args
	 *            匹配参数
	 * @return 分组key
	 */
	public String parseToGroupKey(MatchArgs args);
}
