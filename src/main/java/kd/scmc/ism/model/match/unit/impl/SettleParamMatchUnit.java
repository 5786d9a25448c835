/*
 * Builds three keyed groups of value setters from the result object's "datainfo" rows: common,
 * supplier side and demand side. It then copies values computed from a condition bill model onto a
 * target bill model. build runs initCondition and then initParamInfo, so the groups are filled
 * before any other call. setParamToBillModel picks the group for one side and merges the common
 * group in when the result object has both a supplier and a demand. It splits the keys into head
 * and entry fields using the target model's map config, then fills the head and each entry from
 * its source entry. getDataBaseIds gathers the base-data ids referenced by all three groups, keyed
 * by entity type.
 */
package kd.scmc.ism.model.match.unit.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.impl.AbstractSettleBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.vs.IDynaObjHandler;
import kd.scmc.ism.model.vs.IValueSetter;
import kd.scmc.ism.model.vs.ValueSetterFactory;
import kd.scmc.ism.model.vs.impl.BackUpValueSetter;

/**
 * <h1> 清算参数的匹配项目
 * <p1>分为公共参数，供应方参数，需求方参数三组赋值器</p1>
 */
public class SettleParamMatchUnit extends AbstractConditionMatchUnit {

	/**
	 * Each group is keyed by target field key, so a later datainfo row with the same key and
	 * column type replaces the earlier setter.
	 */
	private Map<String, IValueSetter> commonParams = new HashMap<>(16);
	private Map<String, IValueSetter> supplierParams =  new HashMap<>(16);
	private Map<String, IValueSetter> demandParams = new HashMap<>(16);

	/**
	 * 构建匹配项目
	 */
	public static SettleParamMatchUnit build(SettleBillMapCfg mapCfg, DynamicObject resultObject) {

		SettleParamMatchUnit unit = new SettleParamMatchUnit(resultObject);

		// Conditions are set up before the setters; both read from the same result object.
		unit.initCondition();
		unit.initParamInfo(mapCfg);

		return unit;
	}

	protected SettleParamMatchUnit(DynamicObject resultObject) {
		super(resultObject);
	}

	/**
	 * 构建参赋值器
	 * 
	 * @param mapCfg
	 *            映射
	 */
	private void initParamInfo(SettleBillMapCfg mapCfg) {

		BasedataEntityType modelEntity = mapCfg.getModelEntity();

		DynamicObjectCollection entries = getResultObject().getDynamicObjectCollection("datainfo");

		for (DynamicObject dataInfoEntry : entries) {

			String targetType = dataInfoEntry.getString("targetfieldkey");

			IDataEntityProperty property = modelEntity.findProperty(targetType);
			String valueType = dataInfoEntry.getString("valuetype");
			String valueStr = dataInfoEntry.getString("constants_tag");

			// The setter is built from the model entity, the found property, the value type and
			// the "constants_tag" text.
			IValueSetter valueSetter = ValueSetterFactory.create(modelEntity, property, valueType, valueStr);

			// Rows the factory cannot turn into a setter are dropped and reach no group.
			if (valueSetter == null) {
				continue;
			}

			String columnType = dataInfoEntry.getString("columntype");
			// A switch on a String throws NullPointerException when columntype is null; any value
			// other than "sup", "dem" or "com" is ignored.
			switch (columnType) {
			case "sup":
				supplierParams.put(targetType, valueSetter);
				break;
			case "dem":
				demandParams.put(targetType, valueSetter);
				break;
			case "com":
				commonParams.put(targetType, valueSetter);
				break;
			default:
				break;
			}
		}
	}

	public Map<String, Set<Long>> getDataBaseIds() {

		// The three groups are only unioned, so their order does not change the result.
		List<Collection<IValueSetter>> list = new ArrayList<>(3);
		list.add(commonParams.values());
		list.add(supplierParams.values());
		list.add(demandParams.values());

		Map<String, Set<Long>> dataIds = new HashMap<>(16);

		for (Collection<IValueSetter> params : list) {

			for (IValueSetter iValueSetter : params) {
				// Only setters that also implement IDynaObjHandler contribute ids; ids of the same
				// entity type from different groups end up in the set kept for that type.
				if (iValueSetter instanceof IDynaObjHandler) {
					IDynaObjHandler dynaHandler = (IDynaObjHandler) iValueSetter;
					CommonUtils.mapGetSetValue(dataIds, dynaHandler.getEntityType()).addAll(dynaHandler.getIds());
				}
			}
		}

		return dataIds;
	}

	/**
	 * 设置参赋值到模型中去
	 */
	public void setParamToBillModel(SettleBillModel condtionBillModel, SettleBillModel setValueModel, String type) {
		Map<String, IValueSetter> paramsByType = getParamsByType(type);

		Map<String, IValueSetter> headParams = new HashMap<>(paramsByType.size());
		Map<String, IValueSetter> entryParams = new HashMap<>(paramsByType.size());

		// 处理单据头和分录的赋值
		for (Map.Entry<String,IValueSetter> entryInfo : paramsByType.entrySet()) {
			String key = entryInfo.getKey();
			int fieldLoc = setValueModel.getMapCfg().getFieldLoc(setValueModel.getBillEntityType(), key);
			// A location of 1 means a head field and 2 an entry field; a key with any other
			// location goes to neither map and is never set.
			if (1 == fieldLoc) {
				headParams.put(key, entryInfo.getValue());
			} else if (2 == fieldLoc) {
				entryParams.put(key, entryInfo.getValue());
			}
		}

		// 单据头赋值
		setValue(condtionBillModel, setValueModel, headParams);

		List<SettleBillEntryModel> entries = setValueModel.getEntries();
		for (SettleBillEntryModel entry : entries) {

			// Each target entry is paired with the condition entry whose id it stores in
			// "srcbillentryid", which must hold a Long or null. If the lookup gives null,
			// getParamValueMap returns an empty map and the setters compute from no inputs.
			Long srcEntryId = (Long) entry.getValue("srcbillentryid");
			SettleBillEntryModel srcEntryModel = condtionBillModel.getEntryModel(srcEntryId);

			setValue(srcEntryModel, entry, entryParams);
		}
	}

	/**
	 * 获取对应类型的参数赋值器
	 */
	private Map<String, IValueSetter> getParamsByType(String type) {
		// Example: type "sup" with both supplier and demand set on the result object gives the
		// supplier setters merged over the common ones; if either is missing, the supplier setters
		// are used alone. Any other type, null included, gets the common group only.
		if ("sup".equals(type)) {
			return isSingleParam() ? supplierParams : valueSetterCombine(supplierParams, commonParams);
		} else if ("dem".equals(type)) {
			return isSingleParam() ? demandParams : valueSetterCombine(demandParams, commonParams);
		} else {
			return commonParams;
		}
	}

	/**
	 * 合并两组赋值器，main中的赋值器为主，back中的为备
	 */
	private Map<String, IValueSetter> valueSetterCombine(Map<String, IValueSetter> main,
			Map<String, IValueSetter> back) {

		// Builds a new map, so neither source group is changed.
		Map<String, IValueSetter> newMap = new HashMap<>(16);

		// Copying the backup group first lets main keys overlay it. For example, main {price: A}
		// and back {price: C, tax: D} give {price: BackUp(A, C), tax: D}.
		newMap.putAll(back);

		for (Map.Entry<String, IValueSetter> entryInfo : main.entrySet()) {
			// 如果有对应的起一个赋值器，组合成组主次参数
			String key = entryInfo.getKey();
			IValueSetter valueSetter = newMap.get(key);
			if (valueSetter != null) {
				newMap.put(key, new BackUpValueSetter(entryInfo.getValue(), valueSetter));
			} else {
				newMap.put(key, entryInfo.getValue());
			}
		}
		return newMap;
	}

	/**
	 * 按条件模型取值，给目标模型赋非空值
	 */
	private void setValue(AbstractSettleBillModel condtionBillModel, AbstractSettleBillModel setValueModel,
			Map<String, IValueSetter> settes) {

		// All source values any setter in the group needs are read once and shared by every
		// setter.
		Map<String, Object> valueMap = getParamValueMap(condtionBillModel, settes.values());

		for (Map.Entry<String, IValueSetter> entrySet : settes.entrySet()) {
			String key = entrySet.getKey();
			Object value = entrySet.getValue().getValue(valueMap);
			// A null result is skipped, so the target keeps its current value for that key.
			if (value != null) {
				setValueModel.setValue(key, value);
			}
		}
	}

	/**
	 * 获取赋值所需字段的值
	 */
	private Map<String, Object> getParamValueMap(AbstractSettleBillModel model, Collection<IValueSetter> setters) {

		Map<String, Object> paramToValue = new HashMap<>(16);
		Set<String> paramKeys = new HashSet<>(16);

		for (IValueSetter iValueSetter : setters) {
			paramKeys.addAll(iValueSetter.getParamKey());
		}

		// With no keys or no source model, the empty map is returned and setters see no values.
		if (paramKeys.isEmpty() || model == null) {
			return paramToValue;
		}

		for (String paramKey : paramKeys) {

			// A key with one dot reads a DynamicObject from the model and then its property; for
			// example, "material.name" gives the "name" of the model's "material" value. Keys with
			// more than one dot map to null. The cast throws if the first value is not a
			// DynamicObject.
			String[] split = paramKey.split("\\.");
			Object value = null;
			if (split.length == 1) {
				value = model.getValue(split[0]);
			} else if (split.length == 2) {
				DynamicObject obj = (DynamicObject) model.getValue(split[0]);
				value = obj == null ? null : obj.get(split[1]);
			}
			paramToValue.put(paramKey, value);

		}

		return paramToValue;
	}

	private boolean isSingleParam() {
		// True when either side is missing on the result object, which turns off merging with the
		// common group.
		return getResultObject().get("supplier") == null || getResultObject().get("demand") == null;
	}
}
