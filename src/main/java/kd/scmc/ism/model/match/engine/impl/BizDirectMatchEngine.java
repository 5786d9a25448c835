/*
 * Loads the enabled business direction judges, groups them by bill type, and reports the fields
 * their filters use. build creates the engine with BillTypePropGroupStrategy, loads the judges,
 * and lets the base engine build one unit per judge.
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
import kd.scmc.ism.model.match.engine.AbstractMatchEngine;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.groupstrategy.impl.BillTypePropGroupStrategy;
import kd.scmc.ism.model.match.unit.impl.BizDirectMatchUnit;

/**
 * 业务方向判定引擎：按单据类型分组，单据满足判定的过滤条件时取判定上的业务方向
 */
public class BizDirectMatchEngine extends AbstractMatchEngine<BizDirectMatchUnit> {

	/**
	 * 加载全部已启用的业务方向判定，按加载顺序匹配
	 */
	public static BizDirectMatchEngine build() {
		BizDirectMatchEngine engine = new BizDirectMatchEngine(new BillTypePropGroupStrategy());
		engine.loadObjs(getObjects());
		return engine;
	}

	private static Collection<DynamicObject> getObjects() {
		Map<Object, DynamicObject> judges = BusinessDataServiceHelper.loadFromCache("ism_bizdirectjudge",
				"id, bill, number, direct, billfilterstr, billfilterstr_tag",
				new QFilter("enable", "=", Boolean.TRUE).toArray());
		// The iteration order of these values becomes the loading order.
		return judges.values();
	}

	protected BizDirectMatchEngine(IMatchGroupStrategy groupStrategy) {
		super(groupStrategy);
	}

	@Override
	protected BizDirectMatchUnit buildUnit(DynamicObject obj) {
		// Judges without a bill give a null unit, which is kept by id but put in no group.
		if (obj.getDynamicObject("bill") == null) {
			return null;
		}
		return BizDirectMatchUnit.build(obj);
	}

	/**
	 * 获取所有过滤条件中的字段信息
	 * 
	 * @return key 业务对象实体 value 过滤条件中的字段信息
	 */
	public Map<String, Set<String>> getAllFilterField() {
		Map<String, Set<String>> fieldsMap = new HashMap<>(16);
		// Builds one set per group key of the engine's units, merging the dimension keys of every
		// unit in that group.
		for (Map.Entry<String, List<BizDirectMatchUnit>> entry : getUnits().entrySet()) {
			Set<String> fields = new HashSet<>(32);
			for (BizDirectMatchUnit unit : entry.getValue()) {
				fields.addAll(unit.getDimKeys());
			}
			// Null and empty keys from units are dropped, so callers get only usable field names.
			fields.remove(null);
			fields.remove("");
			fieldsMap.put(entry.getKey(), fields);
		}
		return fieldsMap;
	}
}
