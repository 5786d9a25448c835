package kd.scmc.ism.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据变更助手类的实现
 *
 */
public class DataChangeHelper {

    /**
     * Per-thread flag that holds isTriggerChangeEvent while model.setValue runs, so code called
     * from it on the same thread can read it.
     */
    public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();

    /**
     * 单值字段赋值
     *
     * @param model 模型
     * @param key 属性标识
     * @param value 字段值
     * @param isTriggerChangeEvent 是否触发属性改变事件
     */
    public static void setValue(IDataModel model, String key, Object value, boolean isTriggerChangeEvent) {
        // 是否触发属性改变事件
        triggerChangeEventLocal.set(isTriggerChangeEvent);
        // 统一转换基础资料类型为主键值
        model.setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        // Cleared afterwards so that a reused thread does not carry the flag into later calls.
        triggerChangeEventLocal.remove();
    }

    /**
     * 分录字段赋值
     *
     * @param model 模型
     * @param key 属性标识
     * @param value 字段值
     * @param rowIndex 分录行号
     * @param isTriggerChangeEvent 是否触发属性改变事件
     */
    public static void setValue(IDataModel model, String key, Object value, int rowIndex, boolean isTriggerChangeEvent) {
        // 是否触发属性改变事件
        triggerChangeEventLocal.set(isTriggerChangeEvent);
        if (value == null) {
            model.setValue(key, null, rowIndex);
        } else {
            // 统一转换基础资料类型为主键值
            model.setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, rowIndex);
        }
        triggerChangeEventLocal.remove();
    }
}
