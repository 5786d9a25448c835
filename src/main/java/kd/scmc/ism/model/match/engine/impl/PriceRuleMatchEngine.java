/*
 * Finds the price-rule header that applies to a bill by supplier and demand party, falling back
 * from the exact pair to wider rules. Units are grouped by SupAndDemGroupStrategy keys. groupMatch
 * probes several keys in a fixed order and returns the first unit whose effective period covers
 * the bill.
 */
package kd.scmc.ism.model.match.engine.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.match.engine.AbstractMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.SupAndDemGroupStrategy;
import kd.scmc.ism.model.match.unit.compare.EffectiveDayCompartor;
import kd.scmc.ism.model.match.unit.impl.PriceRuleMatchUnit;

/**
 * 组织间结算价格规则（表头）匹配引擎：按供应方、需求方分组。
 * 未找到指定供需双方的规则时，依次尝试只指定供应方、只指定需求方、均未指定（0）的通用规则
 */
public class PriceRuleMatchEngine extends AbstractMatchEngine<PriceRuleMatchUnit> {

	/**
	 * Rules with the later start date come first within a group. Nothing is loaded here.
	 */
	public static PriceRuleMatchEngine build() {
		PriceRuleMatchEngine engine = new PriceRuleMatchEngine(new SupAndDemGroupStrategy());
		engine.setUnitsComparator(EffectiveDayCompartor.getInstance());
		return engine;
	}

	protected PriceRuleMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	@Override
	protected PriceRuleMatchUnit buildUnit(DynamicObject obj) {
		return PriceRuleMatchUnit.build(obj);
	}

	@Override
	protected PriceRuleMatchUnit groupMatch(MatchArgs args) {
		Map<String, Object> info = args.getAdditonInfo();
		Object supplier = info.get("supplier");
		Object demand = info.get("demand");
		// For supplier 100 and demand 200 the probes are 100-200, 100-0, 0-200, 0-0. A party
		// missing from the additional info becomes 0, so some keys repeat and that group is
		// scanned again with the same outcome.
		String[] keys = { SupAndDemGroupStrategy.buildKey(supplier, demand),
				SupAndDemGroupStrategy.buildKey(supplier, 0L), SupAndDemGroupStrategy.buildKey(0L, demand),
				SupAndDemGroupStrategy.buildKey(0L, 0L) };
		for (String key : keys) {
			List<PriceRuleMatchUnit> indexedUnits = units.get(key);
			if (indexedUnits == null) {
				continue;
			}
			for (PriceRuleMatchUnit unit : indexedUnits) {
				if (unit.isMatch(args)) {
					return unit;
				}
			}
		}
		return null;
	}
}
