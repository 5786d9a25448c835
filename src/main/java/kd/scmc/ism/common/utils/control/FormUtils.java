/*
 * Helpers for form plugins: reading the key of the control that raised an event, attaching a
 * before-F7-select listener to several base data fields, and turning data rows into combo items.
 */
package kd.scmc.ism.common.utils.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单控件工具
 */
public class FormUtils {

	private FormUtils() {
	}

	/**
	 * 获取触发事件的控件标识
	 *
	 * @param evt 控件事件（事件源为控件）
	 * @return 控件标识
	 */
	public static String getControlEventKey(EventObject evt) {
		// The cast requires the event source to be a Control; any other source throws
		// ClassCastException.
		Control control = (Control) evt.getSource();
		return control.getKey();
	}

	/**
	 * 为基础资料字段注册插件自身的 F7 选择监听
	 *
	 * @param plugin 表单插件，同时是 F7 选择监听
	 * @param keys 基础资料字段标识
	 */
	public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin,
			String... keys) {
		// The intersection bound lets a single argument serve both as the plugin that owns the
		// view and as the listener.
		addF7Listener(plugin, plugin, keys);
	}

	/**
	 * 为基础资料字段注册指定的 F7 选择监听
	 *
	 * @param listener F7 选择监听
	 * @param plugin 表单插件
	 * @param keys 基础资料字段标识
	 */
	public static void addF7Listener(BeforeF7SelectListener listener, AbstractFormPlugin plugin, String... keys) {
		for (String key : keys) {
			// Every key must name a control that is a BasedataEdit on this plugin's view, because
			// the control is used as one.
			BasedataEdit edit = plugin.getView().getControl(key);
			edit.addBeforeF7SelectListener(listener);
		}
	}

	/**
	 * 由数据行构建下拉选项
	 *
	 * @param objs 数据行
	 * @param captionKey 作为选项名称的字段
	 * @param valueKey 作为选项值的字段
	 * @return 下拉选项
	 */
	public static List<ComboItem> getComboItemFromObj(DynamicObjectCollection objs, String captionKey,
			String valueKey) {
		List<ComboItem> items = new ArrayList<>(objs.size());
		for (DynamicObject obj : objs) {
			// Items keep the row order, and both the caption and the value are read as strings.
			items.add(new ComboItem(new LocaleString(obj.getString(captionKey)), obj.getString(valueKey)));
		}
		return items;
	}
}
