/*
 * Thin wrappers over getModel().getValue for head fields and entry rows. getStrValue returns null
 * for null and the toString text otherwise, so a numeric value comes back as its text.
 */
package kd.scmc.ism.formplugin.template;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 组织间结算表单插件基类：提供按字段标识读取数据模型值的便捷方法
 */
public abstract class AbstractISMFormPlugin extends AbstractFormPlugin {

	/**
	 * 获取表头字段值
	 */
	protected Object getValue(String key) {
		return this.getModel().getValue(key);
	}

	/**
	 * 获取分录指定行的字段值
	 */
	protected Object getValue(String key, int rowIndex) {
		return this.getModel().getValue(key, rowIndex);
	}

	/**
	 * 获取分录指定行的文本字段值
	 */
	protected String getStrValue(String key, int rowIndex) {
		Object value = this.getValue(key, rowIndex);
		return value == null ? null : value.toString();
	}
}
