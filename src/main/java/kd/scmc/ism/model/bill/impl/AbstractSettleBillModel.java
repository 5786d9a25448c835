/*
 * Wraps one bill DynamicObject and translates model keys to the bill's field keys through the
 * mapping config, using the bill entity type. Changed values are buffered in a map: getCurValue
 * reads the buffer before the bill, and valueWriteBack or valueWriteBackForce later copies
 * buffered values into the bill and empties the buffer.
 */
package kd.scmc.ism.model.bill.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BooleanProp;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractSettleBillModel implements ISettleBillModel {

    /** 单据对象 */
    private final DynamicObject obj;
    /** 字段映射配置 */
    private SettleBillMapCfg mapCfg;
    /** 改变值 */
    private Map<String, Object> values = new HashMap<>();

    public AbstractSettleBillModel(DynamicObject billObj, SettleBillMapCfg mapCfg) {
        this.obj = billObj;
        this.mapCfg = mapCfg;
    }

    /**
     * Boolean properties of the model entity default to FALSE; any other or unknown key defaults
     * to null.
     */
    protected Object getDefaultValue(String key){
        IDataEntityProperty property = getMapCfg().getModelEntity().findProperty(key);
        if (property instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** 从结算费用单据中取值
     * @param modelKey 模型key
     * @return 值
     */
    protected final Object getCurValue(String modelKey){
        // 优先从改变的模型字段中取值
        Object value = values.get(modelKey);
        // 没有再从对象中取值
        String billFieldKey =  mapCfg.getFieldKey(getBillEntityType(),modelKey);
        // A buffered null counts as no change, so the bill field is read instead; a key with no
        // mapped field stays null.
        if (value == null && StringUtils.isNotEmpty(billFieldKey)) {
            value = getCurValueFromSrcObj(billFieldKey);
        }

        // 兼容处理
        if("srcbillid".equals(modelKey) || "srcbillentryid".equals(modelKey)) {
            // These two keys may hold strings in the bill; an empty string becomes 0L and "123"
            // becomes 123L, while a non-numeric string makes Long.valueOf throw
            // NumberFormatException.
            if(value instanceof String) {
                if (StringUtils.isEmpty((String)value)) {
                    value = 0L;
                }else {
                    value = Long.valueOf((String)value);
                }
            }
        }
        return value;
    }

    /**
     * 从源头单据里取值
     * @param billFieldKey 字段key
     * @return 值
     */
    protected final Object getCurValueFromSrcObj(String billFieldKey){
        return getObj().get(billFieldKey);
    }

    /** 改变值放入队列，当彻底更改完毕需要状态一致的时候，将统一写回
     * @param key key
     * @param value value
     */
    protected final void putCurValue(String key,Object value){
        // A later put for the same key replaces the earlier value; the bill itself changes only on
        // write-back.
        this.values.put(key,value);
    }

    /**
     * 获取字段映射配置
     * @return 字段映射配置
     */
    public final SettleBillMapCfg getMapCfg() {
        return mapCfg;
    }

    public void valueWriteBack() {
        for(Map.Entry<String, Object> keyValues : values.entrySet()) {
            String modelKey = keyValues.getKey();
            Object value = keyValues.getValue();
            String billField = mapCfg.getFieldKey(getBillEntityType(), modelKey);
            // Null values and unmapped keys are skipped, yet the clear below drops them too, so
            // they are not kept for a later write-back.
            if (StringUtils.isNotEmpty(billField) && value != null) {
                obj.set(billField, keyValues.getValue());
            }
        }
        values.clear();
    }

    public void valueWriteBackForce() {
        for(Map.Entry<String, Object> keyValues : values.entrySet()) {
            String modelKey = keyValues.getKey();
            Object value = keyValues.getValue();
            String billField = mapCfg.getFieldKey(getBillEntityType(), modelKey);
            // Unlike valueWriteBack, null values are written too, so a buffered null is set on the
            // bill field.
            if (StringUtils.isNotEmpty(billField)) {
                obj.set(billField, keyValues.getValue());
            }
        }
        values.clear();
    }
    @SdkDeprecated
    @Override
    public DynamicObject getObj() {
        return obj;
    }

    @Override
    public long getId(){
        return DynamicObjectUtil.getPkValue(obj);
    }

    public abstract Object getValueFromSrcObj(String key);
}
