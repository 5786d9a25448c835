/*
 * Base for setters that return one fixed value: a subclass converts the text in its constructor
 * and stores the result with setConstsValue.
 */
package kd.scmc.ism.model.vs.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.model.vs.IValueSetter;

/**
 * 常量值设置器：值在构造时由字符串转换得到，与取值参数无关
 */
public abstract class AbstractConstsValueSetter implements IValueSetter {

	private final String valueStr;

	private Object constsValue;

	protected AbstractConstsValueSetter(String valueStr) {
		this.valueStr = valueStr;
	}

	protected void setConstsValue(Object constsValue) {
		this.constsValue = constsValue;
	}

	@Override
	public Object getValue(Map<String, Object> paramValues) {
		// paramValues is ignored; the value stays null until a subclass sets it.
		return constsValue;
	}

	@Override
	public Set<String> getParamKey() {
		return Collections.emptySet();
	}
}
