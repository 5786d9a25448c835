/*
 * Loads enabled rows of pca_profitmapping, optionally limited to given bill types, into an engine
 * that groups them with BillTypePropGroupStrategy. No comparator is set, so each group keeps load
 * order. Rows without a bill reference yield no unit and join no group. Callers match through the
 * inherited doMatch, or inspect the groups: getAllFilterField gathers dimension keys per group
 * key, and hasNoJudge reports whether a key has no rules.
 */
package kd.scmc.ism.model.match.engine.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.match.engine.AbstractMatchEngine;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.BillTypePropGroupStrategy;
import kd.scmc.ism.model.match.unit.impl.ProfitJudgeMatchUnit;

public class ProfitJudgeMatchEngine extends AbstractMatchEngine<ProfitJudgeMatchUnit> {
	@Override
	protected ProfitJudgeMatchUnit buildUnit(DynamicObject obj) {
		// A null unit is still recorded under its id by loadObjs, so a repeat load skips it, but
		// isInMatchList rejects it and it joins no group.
		DynamicObject billObj = obj.getDynamicObject("bill");
		if (null == billObj) {
			return null;
		}
		return ProfitJudgeMatchUnit.build(obj);
	}

	public static ProfitJudgeMatchEngine build(String... billTypes) {
		ProfitJudgeMatchEngine engine = new ProfitJudgeMatchEngine(new BillTypePropGroupStrategy());
		engine.loadObjs(getObjects(billTypes));
		return engine;
	}

	/**
	 * 获取所有可用的分润判定规则
	 * 
	 * @param billTypes 业务对象类型 例如采购合单
	 */
	private static Collection<DynamicObject> getObjects(String[] billTypes) {
		QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
		// With no bill types the filter keeps only the enable condition, so every enabled rule for
		// any bill is loaded.
		if (CommonUtils.arrayIsNotEmpty(billTypes)) {
			filter.and("bill", "in", billTypes);
		}

		Map<Object, DynamicObject> judgements = BusinessDataServiceHelper.loadFromCache("pca_profitmapping",
				"id, bill, number, profitcenterkey, cpprofitcenterkey, billfilterstr, billfilterstr_tag", filter.toArray());
		return judgements.values();
	}

	protected ProfitJudgeMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	/**
	 * 获取所有过滤条件中的字段信息
	 * 
	 * @return key 业务对象实体 value 过滤条件中的字段信息
	 */
	public Map<String, Set<String>> getAllFilterField() {

		Map<String, Set<String>> fieldsMap = new HashMap<>(16);

		Map<String, List<ProfitJudgeMatchUnit>> units = getUnits();
		for (Map.Entry<String, List<ProfitJudgeMatchUnit>> entry : units.entrySet()) {
			Set<String> fields = new HashSet<>(32);

			for (ProfitJudgeMatchUnit unit : entry.getValue()) {
				fields.addAll(unit.getDimKeys());
			}

			// Units may report null or empty keys; dropping them leaves only usable field names,
			// and each call builds fresh sets that callers may change freely.
			fields.remove(null);
			fields.remove("");

			fieldsMap.put(entry.getKey(), fields);
		}

		return fieldsMap;
	}

	/**
	 * 单据是否没有判定
	 * @param entityNumber
	 */
	public boolean hasNoJudge(String entityNumber) {
		// True when nothing was loaded, when the key has no group, or when its group list is
		// empty.
		return units.isEmpty() || units.get(entityNumber) == null || (null !=  units.get(entityNumber) && units.get(entityNumber).isEmpty());
	}
}
