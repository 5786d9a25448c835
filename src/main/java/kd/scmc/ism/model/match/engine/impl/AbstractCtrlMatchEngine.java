/*
 * Adds a settable control-info checker to a match engine so that subclasses can hand it to the
 * units they build.
 */
package kd.scmc.ism.model.match.engine.impl;

import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.model.match.engine.AbstractMatchEngine;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 带控制信息的匹配引擎：构造单元时把控制信息交给单元，用于按主数据ID匹配基础资料。
 * 控制信息需在 loadObjs 之前设置
 */
public abstract class AbstractCtrlMatchEngine<T extends AbstractMatchUnit> extends AbstractMatchEngine<T> {

	/**
	 * Null until setCtrlChecker is called; units built during loadObjs see whatever value is set
	 * at that moment.
	 */
	private CtrlInfoChecker checker = null;

	protected AbstractCtrlMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	public void setCtrlChecker(CtrlInfoChecker checker) {
		this.checker = checker;
	}

	public CtrlInfoChecker getChecker() {
		return checker;
	}
}
