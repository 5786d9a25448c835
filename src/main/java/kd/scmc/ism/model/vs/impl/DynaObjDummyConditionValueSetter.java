/*
 * Reads a condition-model field from the parameter map, the same way the text setter does, but
 * returns an object instead of text. A value that is already an object is returned as is, and a
 * numeric id is loaded from cache as a base-data object of the given entity type.
 */
package kd.scmc.ism.model.vs.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料取值：取条件模型上字段的值，值为ID时按ID读取基础资料
 */
public class DynaObjDummyConditionValueSetter extends TextConditionValueSetter {

	private final String entityType;

	public DynaObjDummyConditionValueSetter(MainEntityType conditionEntity, String entityType, String valueStr) {
		super(conditionEntity, valueStr);
		this.entityType = entityType;
	}

	@Override
	public Object getValue(Map<String, Object> paramValues) {
		Object value = getParamValue(paramValues);
		// A value that is already loaded passes through unchanged, and null stays null.
		if (value == null || value instanceof DynamicObject) {
			return value;
		}
		String idStr = value.toString();
		// Zero, empty text and anything that is not a whole number, such as "abc" or "1.5", give
		// null without any lookup; "-12" matches the pattern.
		if (StringUtils.isEmpty(idStr) || "0".equals(idStr) || !idStr.matches("-?\\d+")) {
			return null;
		}
		// The entity type given at construction decides which base-data type the id is loaded as.
		return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(idStr), entityType);
	}
}
