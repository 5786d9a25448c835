/*
 * Matches settlement parameters grouped by supplier and demand party; each unit is built from the
 * mapping configuration given to build and shares the engine's control checker.
 */
package kd.scmc.ism.model.match.engine.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.SupAndDemGroupStrategy;
import kd.scmc.ism.model.match.unit.impl.SettleParamMatchUnit;

/**
 * 结算参数匹配引擎：按参数上的供应方、需求方分组（未设置为0），组内取第一个满足匹配条件的参数
 */
public class SettleParamMatchEngine extends AbstractCtrlMatchEngine<SettleParamMatchUnit> {

	/**
	 * Kept for the engine's lifetime and passed unchanged to every unit.
	 */
	private final SettleBillMapCfg mapCfg;

	/**
	 * Nothing is loaded here; the checker is set and loadObjs called by the caller.
	 */
	public static SettleParamMatchEngine build(SettleBillMapCfg mapCfg) {
		return new SettleParamMatchEngine(new SupAndDemGroupStrategy(), mapCfg);
	}

	protected SettleParamMatchEngine(IMatchGroupStrategy groupStrategy, SettleBillMapCfg mapCfg) {
		super(groupStrategy);
		this.mapCfg = mapCfg;
	}

	@Override
	protected SettleParamMatchUnit buildUnit(DynamicObject obj) {
		// getChecker is read here, so a checker set after units are built never reaches those
		// units.
		SettleParamMatchUnit unit = SettleParamMatchUnit.build(mapCfg, obj);
		unit.setChecker(getChecker());
		return unit;
	}
}
