/*
 * Matches profit rules grouped by ProfitAndCProfitGroupStrategy, with each group sorted by the
 * creation-time comparator once the caller loads units. doMatch first tries the supplying and
 * demanding profit centers together and, failing that, retries with the demand side set to 0L.
 */
package kd.scmc.ism.model.match.engine.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.match.engine.AbstractMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.ProfitAndCProfitGroupStrategy;
import kd.scmc.ism.model.match.unit.compare.CombineCompartor;
import kd.scmc.ism.model.match.unit.compare.CreateTimeCompartor;
import kd.scmc.ism.model.match.unit.impl.ProfitRuleMatchUnit;

public class ProfitRuleMatchEngine extends AbstractMatchEngine<ProfitRuleMatchUnit> {

	public static ProfitRuleMatchEngine build() {
		ProfitRuleMatchEngine engine = new ProfitRuleMatchEngine(new ProfitAndCProfitGroupStrategy());
		CombineCompartor compartors = new CombineCompartor();
		compartors.addComparator(new CreateTimeCompartor());
		engine.setUnitsComparator(compartors);
		return engine;
	}

	protected ProfitRuleMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	@Override
	protected ProfitRuleMatchUnit buildUnit(DynamicObject obj) {
		return new ProfitRuleMatchUnit(obj);
	}

	@Override
	public MatchResult<ProfitRuleMatchUnit> doMatch(MatchArgs args) {

		// Both ids are saved first because the fallback overwrites cprofitcenter in the same args
		// object.
		Object suplierId = args.getAdditonInfo().get("profitcenter");
		Object demandId = args.getAdditonInfo().get("cprofitcenter");
		MatchResult<ProfitRuleMatchUnit> supDemMatch = super.doMatch(args);
		if (supDemMatch.isMatch()) {
			return supDemMatch;
		}

		args.putAddtionInfo("profitcenter", suplierId);
		// Example: profitcenter A with cprofitcenter B is tried as A/B, then as A/0; the second
		// result is returned whether or not it matched, after B is written back into its args.
		args.putAddtionInfo("cprofitcenter", 0L);
		MatchResult<ProfitRuleMatchUnit> onlySupMatch = super.doMatch(args);
		onlySupMatch.getArgs().putAddtionInfo("cprofitcenter", demandId);

		return onlySupMatch;
	}

}
