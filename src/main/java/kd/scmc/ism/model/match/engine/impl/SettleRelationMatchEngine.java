/*
 * Finds the settlement relation that applies to a set of match arguments, using units cached by
 * group key. build wires a RelationGroupStrategy and a CombineCompartor (priority property, then
 * effective day) into the engine. buildUnit gives each unit the inherited checker and this
 * engine's classifier. groupMatch asks getUnitByKey for candidates and returns the first one whose
 * isMatch accepts the arguments. getUnitByKey merges the exact-key list with the general "G" list
 * when a business direction is given. initOrgPresent walks every cached unit and sets its
 * org-present flag from the mapper.
 */
package kd.scmc.ism.model.match.engine.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.common.model.mapper.OrgInfoMapper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.group.DataGroupClassfier;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.groupstrategy.IDirectMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.RelationGroupStrategy;
import kd.scmc.ism.model.match.unit.compare.CombineCompartor;
import kd.scmc.ism.model.match.unit.compare.EffectiveDayCompartor;
import kd.scmc.ism.model.match.unit.compare.PriorityPropCompartor;
import kd.scmc.ism.model.match.unit.impl.SettleRelationMatchUnit;

public class SettleRelationMatchEngine extends AbstractCtrlMatchEngine<SettleRelationMatchUnit>{

	/**
	 * Read by buildUnit each time it is called, so units built before setClassfier runs receive
	 * null.
	 */
	private DataGroupClassfier classfier = null;

	public static SettleRelationMatchEngine build(DataGroupClassfier classfier) {
		SettleRelationMatchEngine engine = new SettleRelationMatchEngine(new RelationGroupStrategy());
		engine.setClassfier(classfier);
		// The two comparators are added in this order; the combined comparator is what
		// getUnitByKey uses to re-sort merged candidate lists.
		CombineCompartor compartors = new CombineCompartor();
		compartors.addComparator(PriorityPropCompartor.getInstance());
		compartors.addComparator(EffectiveDayCompartor.getInstance());
		engine.setUnitsComparator(compartors);
		return engine;
	}

	protected SettleRelationMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	@Override
	protected SettleRelationMatchUnit buildUnit(DynamicObject obj) {
		SettleRelationMatchUnit matchUnit = SettleRelationMatchUnit.build(obj);
		matchUnit.setChecker(getChecker());//setting in Abstract
		matchUnit.setClassfier(classfier);
		return matchUnit;
	}

	public void setClassfier(DataGroupClassfier classfier) {
		this.classfier = classfier;
	}

	@Override
	protected SettleRelationMatchUnit groupMatch(MatchArgs args) {
		List<SettleRelationMatchUnit> indexedUnits = getUnitByKey(args);
		// A null or empty candidate list means no relation matches.
		if(CommonUtils.collectionIsEmpty(indexedUnits)) {
			return null;
		}
		//↓此时已经按优先级排序
		for(SettleRelationMatchUnit unit : indexedUnits) {
			// The first accepted unit wins, so the list order decides which relation applies when
			// several fit.
			boolean match = unit.isMatch(args);
			if(match) {
				return unit;
			}
		}
		return null;
	}

	public List<SettleRelationMatchUnit> getUnitByKey(MatchArgs args) {
		// Exact key from the arguments, for example "100-200-A" for settlement org 100, owner 200
		// and direction A.
		String key = groupStrategy.parseToGroupKey(args);
		//===【特定匹配】===
		List<SettleRelationMatchUnit> indexedUnits = units.get(key);

		//===【通用匹配】===
		if(args.getAdditonInfo().get("bizdirect") != null && groupStrategy instanceof IDirectMatchGroupStrategy) {
			// General key for the same org pair, for example "100-200-G".
			key = ((IDirectMatchGroupStrategy)groupStrategy).buildGeneralGroupKey(args);
			List<SettleRelationMatchUnit> generalRelation = units.get(key);
			if(generalRelation != null) {
				// The list is copied before addAll so the cached list held in units is not changed
				// by the merge; a missing exact list starts the copy empty.
				indexedUnits = (indexedUnits==null) ? new ArrayList<SettleRelationMatchUnit>() : new ArrayList<SettleRelationMatchUnit>(indexedUnits);
				indexedUnits.addAll(generalRelation);
				// With no comparator, the exact-key units stay ahead of the general ones; with
				// one, both groups are interleaved by priority.
				if(comparator!=null) {
					Collections.sort(indexedUnits, comparator);
				}
			}
		}
		// Null when the exact key has no units and there is no direction or no general group.
		return indexedUnits;
	}

	/**
	 * 重新判断缓存中的detail对应的组织是否已是最新的presentation
	 * @param mapper
	 */
	public void initOrgPresent(OrgInfoMapper mapper) {
		Map<Long, SettleRelationMatchUnit> allResultInfo = this.getIdToObj();
		for(SettleRelationMatchUnit matchUnit : allResultInfo.values()) {
			DynamicObject relation = matchUnit.getResultObject();
			//头组织
			DynamicObject headSup = relation.getDynamicObject("settleorg");//结算组织
			DynamicObject headDem = relation.getDynamicObject("owner");//所属组织
			// Details are checked only when both header orgs are present in the mapper.
			if(mapper.configOrgPresent(DynamicObjectUtil.getPkValue(headSup))
					&&mapper.configOrgPresent(DynamicObjectUtil.getPkValue(headDem))) {
				// If every detail has both orgs present, the loop finishes without touching the
				// flag, so it keeps its previous value.
				DynamicObjectCollection entries = relation.getDynamicObjectCollection("settlerelationdetail");
				for(DynamicObject entry : entries) {
					//供需双方
					DynamicObject supOrg = entry.getDynamicObject("supplier");
					DynamicObject demOrg = entry.getDynamicObject("demand");
					if(mapper.configOrgPresent(DynamicObjectUtil.getPkValue(supOrg))
							&&mapper.configOrgPresent(DynamicObjectUtil.getPkValue(demOrg))) {
						continue;
					} else {
						matchUnit.setNotAllOrgPresent(true);
						// One detail with a missing supplier or demand org is enough to set the
						// flag, so the remaining details are skipped.
						break;
					}
				}

			} else {
				matchUnit.setNotAllOrgPresent(false);
			}
		}
	}

}
