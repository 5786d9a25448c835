/*
 * Pairs the args of one match with the unit found for them, or with null when nothing matched;
 * isMatch only tests that the unit is non-null.
 */
package kd.scmc.ism.model.match.entity;

import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 匹配结果：匹配参数与匹配到的单元，未匹配时单元为空
 */
public class MatchResult<T extends AbstractMatchUnit> {

	private final MatchArgs args;

	private final T matchedUnit;

	public MatchResult(MatchArgs args, T matchedUnit) {
		this.args = args;
		this.matchedUnit = matchedUnit;
	}

	public boolean isMatch() {
		return matchedUnit != null;
	}

	public MatchArgs getArgs() {
		return args;
	}

	public T getMatchedUnit() {
		return matchedUnit;
	}
}
