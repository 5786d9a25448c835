/*
 * Holds one base-data id, parsed once from the configured text, and loads that object from cache
 * on every getValue call. It also reports the entity type and the id through the handler methods,
 * so the id can be read without loading anything.
 */
package kd.scmc.ism.model.vs.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.model.vs.IDynaObjHandler;

/**
 * 基础资料常量：常量为基础资料ID，取值时按ID读取基础资料
 */
public class DynaObjDummyConstsValueSetter extends AbstractConstsValueSetter implements IDynaObjHandler {

	private final String entityType;

	private final Long id;

	public DynaObjDummyConstsValueSetter(String entityType, String valueStr) {
		super(valueStr);
		this.entityType = entityType;
		// Empty text means no id. Non-numeric text throws NumberFormatException.
		this.id = StringUtils.isEmpty(valueStr) ? null : Long.valueOf(valueStr.trim());
	}

	@Override
	public Object getValue(Map<String, Object> paramValues) {
		// Both a missing id and an id of 0 return null without any lookup.
		if (id == null || id.longValue() == 0L) {
			return null;
		}
		// The parameter map is ignored, because the result depends only on the constant id and the
		// entity type.
		DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(id, entityType);
		return value;
	}

	@Override
	public String getEntityType() {
		return entityType;
	}

	@Override
	public Set<Long> getIds() {
		// An empty set is returned only when there is no id; otherwise the set holds the single
		// parsed id, and that includes 0.
		if (id == null) {
			return Collections.emptySet();
		}
		return Collections.singleton(id);
	}
}
