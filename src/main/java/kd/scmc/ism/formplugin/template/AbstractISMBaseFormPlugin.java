/*
 * Gives form plugins one F7 filtering hook. Fields are registered through addF7Listener, every
 * before-F7 event is routed to buildF7SelectFilter by field key, and a non-null filter is added to
 * the F7 list through CommonF7SelectFilterHelper.
 */
package kd.scmc.ism.formplugin.template;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.scmc.ism.business.helper.filter.CommonF7SelectFilterHelper;
import kd.scmc.ism.common.utils.control.FormUtils;

/**
 * 组织间结算配置表单插件基类：统一注册基础资料字段的 F7 选择监听，
 * 子类按字段标识返回 F7 列表的过滤条件
 */
public abstract class AbstractISMBaseFormPlugin extends AbstractISMFormPlugin implements BeforeF7SelectListener {

	/**
	 * 为基础资料字段注册本插件的 F7 选择监听
	 */
	protected void addF7Listener(String... keys) {
		// The plugin itself is the listener, so its beforeF7Select, and through it
		// buildF7SelectFilter, handles these fields.
		this.addF7Listener(this, keys);
	}

	/**
	 * 为基础资料字段注册指定的 F7 选择监听
	 */
	protected void addF7Listener(BeforeF7SelectListener listener, String... keys) {
		FormUtils.addF7Listener(listener, this, keys);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The field is identified by its property name, which is the key passed on to
		// buildF7SelectFilter.
		String key = e.getProperty().getName();
		QFilter filter = this.buildF7SelectFilter(key, e);
		// No filter leaves the F7 list as it is.
		if (filter == null) {
			return;
		}
		CommonF7SelectFilterHelper.addF7Filter(e, filter);
	}

	/**
	 * 构建字段 F7 列表的过滤条件，默认不过滤
	 *
	 * @param key 字段标识
	 * @param e F7 选择事件
	 * @return 过滤条件，为空时不过滤
	 */
	protected QFilter buildF7SelectFilter(String key, BeforeF7SelectEvent e) {
		return null;
	}
}
