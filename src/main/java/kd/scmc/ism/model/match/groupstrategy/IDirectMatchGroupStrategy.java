/*
 * Group strategy that also yields a general key, which the engine looks up alongside the exact
 * key.
 */
package kd.scmc.ism.model.match.groupstrategy;

import kd.scmc.ism.model.match.entity.MatchArgs;

public interface IDirectMatchGroupStrategy extends IMatchGroupStrategy{

	/**
	 * 通用匹配  eg:业务方向为G
	 * @param args
	 * @return
	 */
	public String buildGeneralGroupKey(MatchArgs args);

}
