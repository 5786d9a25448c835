/*
 * Builds a control-aware engine over profit settle rule entries, grouped by
 * EntryMainIdGroupStrategy and sorted by a combined comparator holding the priority comparator and
 * then the entry start effective date comparator, added in that order. The factory stores the
 * match configuration, control checker and classifier, then splits the field mappings configured
 * for pca_profitsettlerule into group-match and direct-match lists. buildUnit hands the checker,
 * classifier and both lists to every unit, so all must be set before loadObjs runs; the factory
 * loads nothing itself and leaves loading to the caller.
 */
package kd.scmc.ism.model.match.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.group.DataGroupClassfier;
import kd.scmc.ism.model.mapcfg.ModelMatchCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.MatchFieldInfo;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.EntryMainIdGroupStrategy;
import kd.scmc.ism.model.match.unit.compare.CombineCompartor;
import kd.scmc.ism.model.match.unit.compare.EffectiveDayCompartor;
import kd.scmc.ism.model.match.unit.compare.PriorityPropCompartor;
import kd.scmc.ism.model.match.unit.impl.ProfitRuleEntryMatchUnit;

public class ProfitRuleEntryMatchEngine extends AbstractCtrlMatchEngine<ProfitRuleEntryMatchUnit> {
	private ModelMatchCfg matchCfg = null;

	private DataGroupClassfier classfier = null;

	/**
	 * Mappings whose isGroupMatch is false; filled once by parseDimCfgInfo and given to every unit
	 * built afterwards.
	 */
	private List<MatchFieldInfo> directMatchFields = new ArrayList<>(16);

	/**
	 * 按分组匹配的字段信息
	 */
	private List<MatchFieldInfo> groupMatchFields = new ArrayList<>(16);

	public static ProfitRuleEntryMatchEngine build(ISMServiceContext serviceContext) {
		return build(serviceContext.getMatchCfg(), serviceContext.getCtrlInfos(), serviceContext.getClassfier());
	}

	public static ProfitRuleEntryMatchEngine build(ModelMatchCfg matchCfg, CtrlInfoChecker ctrlInfoChecker,
			DataGroupClassfier classfier) {

		ProfitRuleEntryMatchEngine engine = new ProfitRuleEntryMatchEngine(new EntryMainIdGroupStrategy());

		CombineCompartor combineCompartor = new CombineCompartor();
		combineCompartor.addComparator(new PriorityPropCompartor());
		combineCompartor.addComparator(new EffectiveDayCompartor("entrystarteffectivedate"));
		engine.setUnitsComparator(combineCompartor);

		engine.setMatchCfg(matchCfg);
		engine.setCtrlChecker(ctrlInfoChecker);
		engine.setClassfier(classfier);
		// Must run after setMatchCfg because it reads matchCfg, and before any load so that units
		// receive filled field lists instead of empty ones.
		engine.parseDimCfgInfo();

		return engine;
	}

	private void parseDimCfgInfo() {
		List<MatchFieldInfo> fieldInfos = matchCfg.getMatchMaps("pca_profitsettlerule");

		// With no mappings both lists stay empty and units are built with no match dimensions.
		if (CommonUtils.collectionIsEmpty(fieldInfos)) {
			return;
		}

		for (MatchFieldInfo fieldInfo : fieldInfos) {
			if (fieldInfo.isGroupMatch()) {
				groupMatchFields.add(fieldInfo);
			} else {
				directMatchFields.add(fieldInfo);
			}
		}

	}

	protected ProfitRuleEntryMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	@Override
	protected ProfitRuleEntryMatchUnit buildUnit(DynamicObject obj) {
		ProfitRuleEntryMatchUnit unit = ProfitRuleEntryMatchUnit.build(obj);
		unit.setChecker(getChecker());
		unit.setClassfier(classfier);

		unit.initDirectDim(directMatchFields);
		unit.initGroupDim(groupMatchFields);

		return unit;
	}

	private void setMatchCfg(ModelMatchCfg matchCfg) {
		this.matchCfg = matchCfg;
	}

	/**
	 * Only units built after this call receive the new classifier; units already loaded are not
	 * revisited.
	 */
	public void setClassfier(DataGroupClassfier classfier) {
		this.classfier = classfier;
	}

}
