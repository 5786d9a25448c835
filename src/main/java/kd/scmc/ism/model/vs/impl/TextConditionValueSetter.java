/*
 * Returns the value stored in the parameter map under a condition-model field key. The key is
 * checked once, at construction, and kept only if its first segment is a property of the condition
 * entity. A rejected key is stored as null, so getValue returns null and getParamKey reports no
 * key. getParamValue is the shared lookup that the base-data subclass reuses before it applies its
 * own conversion.
 */
package kd.scmc.ism.model.vs.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.scmc.ism.model.vs.IValueSetter;

/**
 * 文本取值：取条件模型（ism_billmapcfg）上字段的值，字段可带一级引用，如 org.number
 */
public class TextConditionValueSetter implements IValueSetter {

	/**
	 * 条件模型字段
	 */
	private final String fieldKey;

	public TextConditionValueSetter(MainEntityType conditionEntity, String valueStr) {
		// The trimmed key is what gets stored and looked up, so " org.number " and "org.number"
		// behave the same.
		this.fieldKey = isModelField(conditionEntity, valueStr) ? valueStr.trim() : null;
	}

	/**
	 * The first segment of the key must be a field of the condition model; any other key gives no
	 * value.
	 */
	private static boolean isModelField(MainEntityType conditionEntity, String valueStr) {
		if (StringUtils.isEmpty(valueStr) || StringUtils.isEmpty(valueStr.trim())) {
			return false;
		}
		// For "org.number" only "org" is checked against the entity, while the whole "org.number"
		// is used as the map key.
		String firstKey = valueStr.trim().split("\\.")[0];
		// When there is no condition entity, any non-blank key is accepted without a check.
		return conditionEntity == null || conditionEntity.findProperty(firstKey) != null;
	}

	@Override
	public Object getValue(Map<String, Object> paramValues) {
		Object value = getParamValue(paramValues);
		if (value instanceof DynamicObject) {
			// A referenced object gives its number.
			return ((DynamicObject) value).getString("number");
		}
		// Any other non-null value, such as a number, is turned into text with toString.
		return value == null ? null : value.toString();
	}

	protected Object getParamValue(Map<String, Object> paramValues) {
		// A null map or a rejected key gives null instead of throwing.
		if (paramValues == null || StringUtils.isEmpty(fieldKey)) {
			return null;
		}
		// The key is looked up whole, dots included, so the caller must put the value under the
		// full key such as "org.number".
		return paramValues.get(fieldKey);
	}

	@Override
	public Set<String> getParamKey() {
		// This is the only map key this setter reads; a rejected key gives an empty set.
		if (StringUtils.isEmpty(fieldKey)) {
			return Collections.emptySet();
		}
		return Collections.singleton(fieldKey);
	}
}
