/*
 * Builds the matcher for price-rule entry rows. Units are grouped by the id of the rule header
 * that owns each row, and ordered by priority and then by entry start date. Each unit is told
 * which configured fields of ism_interorgsettlerule it checks directly and which it checks through
 * data groups. build wires up the comparator, checker, classifier and field split, and buildUnit
 * then hands those shared objects to every unit it creates.
 */
package kd.scmc.ism.model.match.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.model.group.DataGroupClassfier;
import kd.scmc.ism.model.mapcfg.fieldinfo.MatchFieldInfo;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.EntryMainIdGroupStrategy;
import kd.scmc.ism.model.match.unit.compare.CombineCompartor;
import kd.scmc.ism.model.match.unit.compare.EffectiveDayCompartor;
import kd.scmc.ism.model.match.unit.compare.PriorityPropCompartor;
import kd.scmc.ism.model.match.unit.impl.PriceRuleEntryMatchUnit;

/**
 * 组织间结算价格规则分录匹配引擎：按规则ID分组，分录按优先级、分录生效日期排序，
 * 维度按模型匹配配置中 ism_interorgsettlerule 的字段直接匹配或按分组匹配
 */
public class PriceRuleEntryMatchEngine extends AbstractCtrlMatchEngine<PriceRuleEntryMatchUnit> {

	private DataGroupClassfier classfier = null;

	private final List<MatchFieldInfo> directMatchFields = new ArrayList<>(16);

	private final List<MatchFieldInfo> groupMatchFields = new ArrayList<>(16);

	public static PriceRuleEntryMatchEngine build(ISMServiceContext serviceContext) {
		PriceRuleEntryMatchEngine engine = new PriceRuleEntryMatchEngine(new EntryMainIdGroupStrategy());

		CombineCompartor combineCompartor = new CombineCompartor();
		combineCompartor.addComparator(new PriorityPropCompartor());
		// Example: two rows with priority 5 and 3 keep that order. With equal priority, the row
		// whose entrystarteffectivedate is later comes first, and rows lacking either value sort
		// last for that key.
		combineCompartor.addComparator(new EffectiveDayCompartor("entrystarteffectivedate"));
		engine.setUnitsComparator(combineCompartor);

		engine.setCtrlChecker(serviceContext.getCtrlInfos());
		engine.classfier = serviceContext.getClassfier();
		// Each field goes to exactly one list, so a unit never checks a field both ways.
		for (MatchFieldInfo fieldInfo : serviceContext.getMatchCfg().getMatchMaps("ism_interorgsettlerule")) {
			if (fieldInfo.isGroupMatch()) {
				engine.groupMatchFields.add(fieldInfo);
			} else {
				engine.directMatchFields.add(fieldInfo);
			}
		}
		return engine;
	}

	protected PriceRuleEntryMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	@Override
	protected PriceRuleEntryMatchUnit buildUnit(DynamicObject obj) {
		PriceRuleEntryMatchUnit unit = PriceRuleEntryMatchUnit.build(obj);
		unit.setChecker(getChecker());
		unit.setClassfier(classfier);
		unit.initDirectDim(directMatchFields);
		unit.initGroupDim(groupMatchFields);
		return unit;
	}
}
