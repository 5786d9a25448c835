package kd.scmc.ism.model.bill;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结算方案单据模型：结算费用单据<br />
 */
public interface ISettleBillModel {

    /** 获取唯一后台id
     * @return id
     */
    default long getUniqueId() {
        // By default the unique id is the bill id; implementations may override it.
        return getId();
    }

    /** 获取单据id
     * @return id
     */
    long getId();

    /** 获取单据实体
     * @return 获取单据实体
     */
    String getBillEntityType();

    /** 获取模型字段值
     * @param key key
     * @return 值
     */
    Object getValue(String key);

    /**
     * Only a null value falls back to the default. The cast is unchecked, so a type mismatch fails
     * at the caller's assignment, not here.
     */
    default <T> T getValueWithDef(String key,T defaultVal) {
        Object value = getValue(key);
        if (value == null) {
            return defaultVal;
        }
        return (T)value;
    }

    /**
     * 设置模型字段值
     * @param key key
     * @param value value
     */
    void setValue(String key,Object value);

    DynamicObject getObj();

    /**
     * Keys whose value is null are still put into the map, with a null value.
     */
    default Map<String, Object> getValuesMap(Collection<String> keys) {
        Map<String, Object> info = new HashMap<>(keys.size());

        for (String dimField : keys) {
            info.put(dimField, getValue(dimField));
        }
        return info;
    }
}
