/*
 * Builds a settle relation engine over the enabled, non-tenant dynamic paths, wiring in the group
 * classfier, the control checker and a combined unit order before loading.
 */
package kd.scmc.ism.model.match.engine.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.model.group.DataGroupClassfier;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.DynaRelationGroupStrategy;
import kd.scmc.ism.model.match.unit.compare.CombineCompartor;
import kd.scmc.ism.model.match.unit.compare.EffectiveDayCompartor;
import kd.scmc.ism.model.match.unit.compare.PriorityPropCompartor;

/**
 * 动态结算路径匹配引擎：加载全部启用的动态路径，按业务方向分组，方向为通用（G）的路径参与所有方向的匹配
 */
public class DynaRelationMatchEngine extends SettleRelationMatchEngine {

	public static DynaRelationMatchEngine build(DataGroupClassfier classfier, CtrlInfoChecker checker) {
		DynaRelationMatchEngine engine = new DynaRelationMatchEngine(new DynaRelationGroupStrategy());
		// The classfier and checker are read by buildUnit, so both are set before loading.
		engine.setClassfier(classfier);
		engine.setCtrlChecker(checker);
		// The priority comparator is added before the effective-date comparator, and the combined
		// order follows this sequence.
		CombineCompartor compartors = new CombineCompartor();
		compartors.addComparator(PriorityPropCompartor.getInstance());
		compartors.addComparator(EffectiveDayCompartor.getInstance());
		engine.setUnitsComparator(compartors);

		// Loads only rows flagged as dynamic paths that are enabled and not tenant-level; the
		// cache is read once per build.
		QFilter filter = new QFilter("isdynapath", "=", Boolean.TRUE).and("enable", "=", Boolean.TRUE)
				.and("istenant", "=", Boolean.FALSE);
		Map<Object, DynamicObject> relations = BusinessDataServiceHelper.loadFromCache("ism_settlerelations",
				filter.toArray());
		// Units are built here, so every setter above must come before this call.
		engine.loadObjs(relations.values());
		return engine;
	}

	protected DynaRelationMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}
}
