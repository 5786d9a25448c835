/*
 * Loads enabled field mapping records from sbs_billfieldmapping that target ism_billmapcfg, either
 * for given source bills or for all of them. For each source bill it builds a map from model field
 * to a BillFieldInfo that carries the resolved source property. After loading, init requires every
 * source bill to map "billentry" to a real entry of the bill, not a subentry, and throws a
 * KDBizException naming the bill otherwise. The lookup methods read this map, and getSelectFields
 * turns a list of model fields into query expressions of the form "source as model". Unmapped
 * fields get constant placeholders in those expressions.
 */
package kd.scmc.ism.model.mapcfg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;

/**
 * Instances come only from build or buildAll, since the constructor is private.
 */
public class SettleBillMapCfg {
    /**
     * 源单字段到目标单据字段映射
     */
    private Map<String, Map<String, BillFieldInfo>> tgtfieldMap = new HashMap<>(16);
    /**
     * 目标单据主数据模型
     */
    private BasedataEntityType modelEntity = (BasedataEntityType) EntityMetadataCache
            .getDataEntityType("ism_billmapcfg");

    private SettleBillMapCfg() {
    }

    /**
     * 根据来源单据构建单据映射对象
     */
    public static SettleBillMapCfg build(final Set<String> billEntitys) {
        // The four filters are combined: the target object, the business application, enabled
        // records only, and the requested source bills.
        QFilter qFilter1 = new QFilter("targetobj", "=", "ism_billmapcfg");
        QFilter qFilter2 = new QFilter("bizapp", "=", "057C+RJ/1S7U");
        QFilter qFilter3 = new QFilter("isenable", "=", true);
        QFilter qFilter4 = new QFilter("sourcebill", "in", billEntitys);
        final Map<Object, DynamicObject> billFieldsMap =
                BusinessDataReader.loadFromCache("sbs_billfieldmapping", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        // Callers must handle a null config when the cache returns no map.
        if (billFieldsMap == null) {
            return null;
        }
        final SettleBillMapCfg cfg = new SettleBillMapCfg();
        // Loading and the billentry validation run here, so build can throw KDBizException.
        cfg.init(billFieldsMap.values());
        return cfg;
    }

    /**
     * 根据所有已启用的来源单据构建单据映射对象
     */
    public static SettleBillMapCfg buildAll() {
        // Same as build, but without the source bill filter, so every enabled mapping record is
        // loaded.
        QFilter qFilter1 = new QFilter("targetobj", "=", "ism_billmapcfg");
        QFilter qFilter2 = new QFilter("bizapp", "=", "057C+RJ/1S7U");
        QFilter qFilter3 = new QFilter("isenable", "=", true);
        final Map<Object, DynamicObject> billFieldsMap =
                BusinessDataReader.loadFromCache("sbs_billfieldmapping", new QFilter[]{qFilter1, qFilter2, qFilter3});
        if (billFieldsMap == null) {
            return null;
        }
        final SettleBillMapCfg cfg = new SettleBillMapCfg();
        cfg.init(billFieldsMap.values());
        return cfg;
    }

    /**
     * 源单数据初始化
     */
    public void init(Collection<DynamicObject> billFieldsMap) {
        // Each record is keyed by its source bill, so a later record for the same bill replaces an
        // earlier one.
        for (DynamicObject billFields : billFieldsMap) {
            this.loadFieldMapData(billFields);
        }
        // 校验映射配置是否正确的配置了分录信息
        for (Map.Entry<String, Map<String, BillFieldInfo>> entry : this.tgtfieldMap.entrySet()) {
            // Validation runs only after all records are loaded, so it checks every source bill
            // held in tgtfieldMap.
            BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entry.getKey());
            BillFieldInfo fieldMap = entry.getValue().get("billentry");
            // The loop continues only when a billentry mapping exists and points to an entry. A
            // missing mapping or a wrong field type throws the error, using the bill's display
            // name.
            if (fieldMap != null && this.billEntryFieldValidate(entityType, fieldMap.getSrcBillFieldKey())) continue;
            throw new KDBizException(ResManager
                    .loadKDString("来源单据为“%s”的结算单据映射配置的分录标识配置错误，请配置正确的单据分录标识。",
                            "ISM-W-810120", "scmc-ism-form",
                            entityType.getDisplayName().getLocaleValue()));
        }
    }

    /**
     * 加载字段映射数据
     */
    private void loadFieldMapData(DynamicObject billFields) {
        // 来源单据类型
        String sourceBillEntity = billFields.getString("sourcebill.number");
        // The source bill's metadata is needed to resolve each mapped field key to its property.
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(sourceBillEntity);
        // 新建一个来源单据字段和业务模型字段映射
        Map<String, BillFieldInfo> billFieldMap = new HashMap<>(16);
        // 获取字段Map集合
        DynamicObjectCollection colsMap = billFields.getDynamicObjectCollection("colsmap");
        // Each row pairs a target model field (the key) with a source bill field description.
        for (DynamicObject cols : colsMap) {
            // 目标单据字段
            String key = cols.getString("targetobjcol");
            // 来源单据字段
            String value = cols.getString("sourcebillcol");
            // 构建来源单据字段详细属性
            BillFieldInfo fieldInfo = BillFieldInfo.build(value);
            // 属性来源单据实体中获取此属性，并配置到字段详细属性中
            IDataEntityProperty property = entityType.getAllFields().get(fieldInfo.getBillFieldKey());
            fieldInfo.setProp(property);
            // 设置到来源单据字段映射
            billFieldMap.put(key, fieldInfo);
        }
        // Replaces any mapping already held for this source bill.
        this.tgtfieldMap.put(sourceBillEntity, billFieldMap);
    }

    /**
     * 校验字段是否为单据分录（子分录不算）
     */
    private boolean billEntryFieldValidate(BillEntityType entityType, String value) {
        // The subentry test comes first, so a subentry property is rejected even if it would also
        // pass the entry test.
        IDataEntityProperty property = entityType.findProperty(value);
        if (property instanceof SubEntryProp) {
            return false;
        }
        if (property instanceof EntryProp) {
            return true;
        }
        return false;
    }

    /**
     * 根据来源单据类型和业务模型字段获取映射的来源单据信息
     */
    public BillFieldInfo getSrcFieldInfo(String srcBillEntityType, String fieldKey) {
        // Null means either the source bill was not loaded or its mapping is empty.
        Map<String, BillFieldInfo> srcFields = this.getBillFieldInfoMap(srcBillEntityType);
        if (CommonUtils.mapIsEmpty(srcFields)) {
            return null;
        }
        return srcFields.get(fieldKey);
    }

    /**
     * 根据来源单据类型和业务模型字段获取映射的来源单据字段key
     */
    public String getFieldSrcKey(String srcBillEntityType, String fieldKey) {
        // Null when the source bill or the model field has no mapping.
        BillFieldInfo fieldInfo = this.getSrcFieldInfo(srcBillEntityType, fieldKey);
        if (fieldInfo == null) {
            return null;
        }
        return fieldInfo.getSrcBillFieldKey();
    }

    /**
     * 根据来源单据类型和业务模型字段获取映射的来源单据字段key
     */
    public String getFieldKey(String srcBillEntityType, String fieldKey) {
        // Like getFieldSrcKey, but returns the bill field key of the same mapping.
        BillFieldInfo fieldInfo = this.getSrcFieldInfo(srcBillEntityType, fieldKey);
        if (fieldInfo == null) {
            return null;
        }
        return fieldInfo.getBillFieldKey();
    }

    /**
     * 获取源单字段位置
     */
    public int getFieldLoc(String srcBillEntityType, String fieldKey) {
        // 0 is returned when there is no mapping, so a caller cannot tell it apart from a mapped
        // location of 0.
        BillFieldInfo fieldInfo = this.getSrcFieldInfo(srcBillEntityType, fieldKey);
        if (fieldInfo == null) {
            return 0;
        }
        return fieldInfo.getKeyloc();
    }

    /**
     * 获取字段映射信息
     */
    public Map<String, BillFieldInfo> getBillFieldInfoMap(String srcBillEntityType) {
        // Null for a source bill that was not loaded.
        return this.tgtfieldMap.get(srcBillEntityType);
    }

    /**
     * Builds one select expression per model field, in the order given, for the given source bill.
     */
    public List<String> getSelectFields(String srcBillEntityType, final Collection<String> modelfields) {
        final Map<String, BillFieldInfo> srcBillDataMap = this.getBillFieldInfoMap(srcBillEntityType);
        final List<String> selectFields = new ArrayList<>();
        for (final String modelField : modelfields) {
            final BillFieldInfo billField = srcBillDataMap.get(modelField);
            // Model fields that are not properties of ism_billmapcfg are dropped.
            final IDataEntityProperty modelProp = this.modelEntity.findProperty(modelField);
            if (modelProp == null) {
                continue;
            }
            if (billField == null) {
                // For an unmapped field, base data and decimal properties get 0, text and time
                // properties get an empty string, and other types are left out. For example, an
                // unmapped decimal field "qty" yields "0 as qty".
                if (modelProp instanceof BasedataProp || modelProp instanceof DecimalProp) {
                    selectFields.add("0 as " + modelField);
                } else if (modelProp instanceof TextProp) {
                    selectFields.add("'' as " + modelField);
                } else {
                    if (!(modelProp instanceof TimeProp)) {
                        continue;
                    }
                    selectFields.add("'' as " + modelField);
                }
            } else {
                // A mapped field aliases its source key to the model field name; for example,
                // source key "a.b" for "qty" gives "a.b as qty".
                selectFields.add(billField.getSrcBillFieldKey() + " as " + modelField);
            }
        }
        return selectFields;
    }

    public BasedataEntityType getModelEntity() {
        return this.modelEntity;
    }

    /**
     * 获取已加载配置的所有源单类型
     */
    public Set<String> getBillEntitys() {
        // The key set is a live view of the map, not a copy.
        return tgtfieldMap.keySet();
    }

    /**
     * 校验是否已加载该来源单据的映射配置
     */
    public boolean isContain(String name) {
        // True once a mapping record for this source bill has been loaded.
        return tgtfieldMap.containsKey(name);
    }

}
