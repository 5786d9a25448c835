/*
 * Builds match units from the entries of every ism_botpconfig plan, grouped by the owning plan id,
 * and gives each unit the one ConditionFunctionManager held by the engine.
 */
package kd.scmc.ism.model.match.engine.impl;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.func.ConditionFunctionManager;
import kd.scmc.ism.model.match.engine.AbstractMatchEngine;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.EntryMainIdGroupStrategy;
import kd.scmc.ism.model.match.loader.impl.EntryDataLoader;
import kd.scmc.ism.model.match.unit.impl.GeneratePlanMatchUnit;

/**
 * 结算生成方案分录匹配引擎：按方案ID分组（匹配参数的附加信息"id"），同一方案内按分录顺序取第一个匹配的分录
 */
public class GeneratePlanEntryMatchEngine extends AbstractMatchEngine<GeneratePlanMatchUnit> {

	/**
	 * One manager per engine, shared by every unit it builds.
	 */
	private final ConditionFunctionManager funcManager = new ConditionFunctionManager();

	public static GeneratePlanEntryMatchEngine build() {
		GeneratePlanEntryMatchEngine engine = new GeneratePlanEntryMatchEngine(new EntryMainIdGroupStrategy());
		// Plans are referenced by id from the settle relations, so every plan is loaded.
		Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache("ism_botpconfig",
				new QFilter[0]);
		// Units are built from plan entries rather than from plans, so each entry can match on its
		// own.
		Collection<DynamicObject> planEntries = EntryDataLoader.build(plans.values(), "botpconfig").getObjects();
		engine.loadObjs(planEntries);
		return engine;
	}

	protected GeneratePlanEntryMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	@Override
	protected GeneratePlanMatchUnit buildUnit(DynamicObject obj) {
		// An entry without a source bill type cannot build its condition, so it takes part in no
		// match.
		if (obj.getDynamicObject("sourcebilltype") == null) {
			return null;
		}
		GeneratePlanMatchUnit unit = GeneratePlanMatchUnit.build(obj);
		// Set after the unit is built and before it is returned, so every unit shares the engine's
		// manager.
		unit.setFuncManager(funcManager);
		return unit;
	}
}
