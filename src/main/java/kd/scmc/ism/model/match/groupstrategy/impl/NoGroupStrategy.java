/*
 * Puts every unit and every request under the single key "ALL", so matching scans all loaded units
 * in one list.
 */
package kd.scmc.ism.model.match.groupstrategy.impl;

import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 不分组：所有单元在同一组中
 */
public class NoGroupStrategy implements IMatchGroupStrategy {

	private static final String NO_GROUP_KEY = "ALL";

	@Override
	public String buildGroupKey(AbstractMatchUnit sourceObj) {
		return NO_GROUP_KEY;
	}

	@Override
	public String parseToGroupKey(MatchArgs args) {
		return NO_GROUP_KEY;
	}
}
