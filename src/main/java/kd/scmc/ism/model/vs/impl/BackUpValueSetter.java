/*
 * Combines two setters: the backup is consulted only when the main setter yields null.
 */
package kd.scmc.ism.model.vs.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.model.vs.IValueSetter;

/**
 * 主备值设置器：主设置器取不到值时取备用设置器的值
 */
public class BackUpValueSetter implements IValueSetter {

	private final IValueSetter main;

	private final IValueSetter backUp;

	public BackUpValueSetter(IValueSetter main, IValueSetter backUp) {
		this.main = main;
		this.backUp = backUp;
	}

	@Override
	public Object getValue(Map<String, Object> paramValues) {
		Object value = main.getValue(paramValues);
		// Only null falls back; false or an empty string from main are kept.
		if (value == null) {
			value = backUp.getValue(paramValues);
		}
		return value;
	}

	@Override
	public Set<String> getParamKey() {
		// Builds a new set joining both key sets, leaving the setters' own sets untouched.
		Set<String> keys = new HashSet<>(main.getParamKey());
		keys.addAll(backUp.getParamKey());
		return keys;
	}
}
