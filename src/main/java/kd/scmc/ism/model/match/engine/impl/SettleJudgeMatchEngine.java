/*
 * Loads enabled inter-organization settlement judgement rules from ism_interorgsettlecfg into an
 * engine grouped by BillTypePropGroupStrategy, each group sorted by the PriorityPropCompartor
 * instance, and lets callers judge bills against them. Both factories set the comparator before
 * loadObjs so the sort inside loading takes effect; the ignore-status factory also sets a flag
 * that makes buildUnit use the unit's ignore-status builder. Group keys serve as bill entity
 * numbers: getAllFilterField and getJudgeFields collect field names per entity, and quickJudge
 * queries only the needed fields of given bills and matches each through the inherited doMatch.
 */
package kd.scmc.ism.model.match.engine.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.PlainObjBillModel;
import kd.scmc.ism.model.match.engine.AbstractMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.BillTypePropGroupStrategy;
import kd.scmc.ism.model.match.unit.compare.PriorityPropCompartor;
import kd.scmc.ism.model.match.unit.impl.SettleJudgeMatchUnit;

public class SettleJudgeMatchEngine extends AbstractMatchEngine<SettleJudgeMatchUnit> {

	/**
	 * 判定是否要忽略判定规则的使用状态，以适应在一些特殊场景下使用<br/>
	 * 
	 */
	private boolean isIgnoreStatus = false;

	public static SettleJudgeMatchEngine buildIgnoreStatus(String... billTypes) {
		SettleJudgeMatchEngine engine = new SettleJudgeMatchEngine(new BillTypePropGroupStrategy());
		engine.isIgnoreStatus = true;

		engine.setUnitsComparator(PriorityPropCompartor.getInstance());
		engine.loadObjs(getObjects(billTypes));
		return engine;
	}

	public static SettleJudgeMatchEngine build(String... billTypes) {

		SettleJudgeMatchEngine engine = new SettleJudgeMatchEngine(new BillTypePropGroupStrategy());

		engine.setUnitsComparator(PriorityPropCompartor.getInstance());
		engine.loadObjs(getObjects(billTypes));

		return engine;
	}

	/**
	 * 获取所有可用的结算判定规则
	 * 
	 * @param billTypes
	 *            业务对象类型 例如采购合单
	 */
	private static Collection<DynamicObject> getObjects(String[] billTypes) {
		QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
		// Without bill types the filter keeps only the enable condition and every enabled rule is
		// loaded.
		if (CommonUtils.arrayIsNotEmpty(billTypes)) {
			filter.and("bill", "in", billTypes);
		}

		Map<Object, DynamicObject> settleJudgements = BusinessDataServiceHelper.loadFromCache(
				"ism_interorgsettlecfg",
				"id, bill, number, balanceorg, ownerorg, settlerelation, billfilterstr, billfilterstr_tag, priority,judgetype",
				filter.toArray());
		return settleJudgements.values();
	}

	protected SettleJudgeMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	@Override
	protected SettleJudgeMatchUnit buildUnit(DynamicObject obj) {
		DynamicObject billObj = obj.getDynamicObject("bill");
		// A null unit is still recorded under its id by loadObjs, so later loads skip it, but it
		// is kept out of every group.
		if (null == billObj) {
			return null;
		}

		if (isIgnoreStatus) {
			return SettleJudgeMatchUnit.buildIgnoreStatus(obj);
		}

		return SettleJudgeMatchUnit.build(obj);
	}

	/**
	 * 获取所有过滤条件中的字段信息<br/>
	 * 
	 * @return key 业务对象实体 value 过滤条件中的字段信息
	 */
	public Map<String, Set<String>> getAllFilterField() {

		Map<String, Set<String>> fieldsMap = new HashMap<>(16);

		Map<String, List<SettleJudgeMatchUnit>> units = getUnits();
		for (Map.Entry<String, List<SettleJudgeMatchUnit>> entry : units.entrySet()) {
			Set<String> fields = new HashSet<>(32);

			for (SettleJudgeMatchUnit unit : entry.getValue()) {
				fields.addAll(unit.getDimKeys());
			}

			// Null and empty keys are dropped; the sets are new on each call, which lets
			// quickJudge add id without touching engine state.
			fields.remove(null);
			fields.remove("");

			fieldsMap.put(entry.getKey(), fields);
		}

		return fieldsMap;
	}

	/**
	 * 按单据模型，获取参与匹配的必填字段
	 * 
	 * @return key 业务对象实体 value 参与匹配的必填字段
	 */
	public Map<String, Set<String>> getJudgeFields() {

		Map<String, Set<String>> fieldsMap = new HashMap<>(16);

		Map<String, List<SettleJudgeMatchUnit>> units = getUnits();
		for (Map.Entry<String, List<SettleJudgeMatchUnit>> entry : units.entrySet()) {
			String entityKey = entry.getKey();
			List<SettleJudgeMatchUnit> judgeUnits = entry.getValue();

			Set<String> fields = geJudgeFields(entityKey, judgeUnits);

			fieldsMap.put(entityKey, fields);
		}

		return fieldsMap;
	}
	
	/**
	 * 根据单据模型，获取参与匹配的必填字段
	 * 
	 * @param entity
	 */
	public Set<String> getJudgeFields(String entity) {
		 
		List<SettleJudgeMatchUnit> list = getUnits().get(entity);
		Set<String> fields = geJudgeFields(entity, list);
		return fields;
	}

	private Set<String> geJudgeFields(String entityKey, List<SettleJudgeMatchUnit> judgeUnits) {
		Set<String> fields = new HashSet<>(32);
		// The group key is looked up as an entity type, so the properties below resolve against
		// that bill's metadata.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);

		for (SettleJudgeMatchUnit unit : judgeUnits) {

			if (unit.isConfigSettleRelation()) {
				fields.add(unit.getSettleRelationKey().getBillFieldKey());
			}

			if (unit.isConfigSupAndDem()) {
				String settleOrgKey = unit.getSettleOrgKey().getBillFieldKey();
				String ownerKey = unit.getOwnerOrgKey().getBillFieldKey();

				// The settlement org and owner org bill fields are resolved to properties, and the
				// field names DynamicObjectUtil.getItemClassType derives from them are added; the
				// set removes duplicates across rules.
				fields.addAll(DynamicObjectUtil.getItemClassType(dataEntityType.findProperty(settleOrgKey),
						dataEntityType.findProperty(ownerKey)));
			}

		}
		return fields;
	}

	/**
	 * 快速判定
	 * 
	 * @param billEntityType
	 *            单据模型
	 * @param billIds
	 *            单据Id
	 * @return key 单据Id value 匹配到的判定规则
	 */
	public Map<Long, SettleJudgeMatchUnit> quickJudge(String billEntityType, Collection<Long> billIds) {
		Map<Long, SettleJudgeMatchUnit> result = new HashMap<>(billIds.size());

		Set<String> allDimField = getAllFilterField().get(billEntityType);
		// No group for this entity type means no rule applies, so an empty map is returned without
		// querying.
		if (allDimField == null) {
			return result;
		}
		// id is added so each row can be keyed by its bill id in the result.
		allDimField.add("id");

		String selectFields = CommonUtils.transToStr(allDimField);

		DynamicObjectCollection billInfoObjs = QueryServiceHelper.query(billEntityType, selectFields,
				new QFilter("id", "in", billIds).toArray());

		for (DynamicObject billInfoObj : billInfoObjs) {
			PlainObjBillModel billModel = new PlainObjBillModel(billInfoObj, billEntityType);
			MatchArgs matchArgs = MatchArgs.buildMatch(billModel);

			MatchResult<SettleJudgeMatchUnit> doSJMatch = doMatch(matchArgs);
			// Bills whose rows match no rule, or that the query does not return, are absent from
			// the result; each matched bill maps to the unit doMatch returned.
			if (doSJMatch.isMatch()) {
				result.put(billModel.getId(), doSJMatch.getMatchedUnit());
			}
		}

		return result;

	}
}
