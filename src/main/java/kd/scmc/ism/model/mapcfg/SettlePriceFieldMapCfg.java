/*
 * Keeps a plain string map from model field to source bill field for each source bill. Pairs are
 * read from enabled sbs_billfieldmapping records that target ism_billmapcfg, and pairs with an
 * empty side are skipped. The build method always returns a config, which stays empty when nothing
 * is found, and loadMore queries only bills not yet held. The getRequiredFieldKey,
 * buildSelectFields and requireBill methods throw KDBizException with the bill's display name when
 * a mapping is missing. The buildSelectFields method joins "source as model" expressions with
 * commas for use in a query.
 */
package kd.scmc.ism.model.mapcfg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.lang.FormLang;

public class SettlePriceFieldMapCfg {

    /**
     * Outer key is the source bill entity; the inner map goes from model field to source field
     * key.
     */
    private final Map<String, Map<String, String>> fieldMap = new HashMap<>(16);

    private SettlePriceFieldMapCfg() {
    }

    public static SettlePriceFieldMapCfg build(final Set<String> billEntitys) {
        final SettlePriceFieldMapCfg cfg = new SettlePriceFieldMapCfg();
        final QFilter[] filters = new QFilter[]{new QFilter("targetobj", "=", "ism_billmapcfg"),
                new QFilter("bizapp", "=", "057C+RJ/1S7U"), new QFilter("isenable", "=", true),
                new QFilter("sourcebill", "in", billEntitys)};
        final Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache("sbs_billfieldmapping", filters);
        if (data == null) {
            // An empty config is returned instead of null, so callers can go straight to the
            // lookups.
            return cfg;
        }
        for (final DynamicObject obj : data.values()) {
            cfg.loadMapping(obj);
        }
        return cfg;
    }

    private void loadMapping(final DynamicObject billFields) {
        final String billEntity = billFields.getString("sourcebill.number");
        final Map<String, String> mapping = new HashMap<>(16);
        final DynamicObjectCollection colsMap = billFields.getDynamicObjectCollection("colsmap");
        String targetKey;
        String sourceKey;
        for (final DynamicObject col : colsMap) {
            targetKey = col.getString("targetobjcol");
            sourceKey = col.getString("sourcebillcol");
            // A row with either side empty is not recorded, so lookups for that model field return
            // null.
            if (StringUtils.isNotEmpty(targetKey) && StringUtils.isNotEmpty(sourceKey)) {
                mapping.put(targetKey, sourceKey);
            }
        }
        // A later record for the same bill replaces the earlier mapping.
        this.fieldMap.put(billEntity, mapping);
    }

    public String getFieldKey(final String billEntity, final String modelField) {
        final Map<String, String> mapping = this.fieldMap.get(billEntity);
        // Null both for an unloaded bill and for an unmapped field.
        if (mapping == null) {
            return null;
        }
        return mapping.get(modelField);
    }

    public String getRequiredFieldKey(final String billEntity, final String modelField) {
        // The display name is resolved first, only for use in the error message.
        String billEntityName = MetadataServiceHelper
                .getDataEntityType(billEntity)
                .getDisplayName()
                .toString();
        String fieldKey = this.getFieldKey(billEntity, modelField);
        // The emptiness check covers the null returned for an unloaded bill or an unmapped field.
        if (StringUtils.isEmpty(fieldKey)) {
            throw new KDBizException(FormLang.fieldMappingNotFound(billEntityName, modelField));
        }
        return fieldKey;
    }

    /**
     * 生成select的字段清单，具体格式为 XXX as XXX,XXX as XXX,XXX as XXX
     */
    public String buildSelectFields(final String billEntity, final String... modelFields) {
        String billEntityName = MetadataServiceHelper.getDataEntityType(billEntity).getDisplayName().toString();
        // Throws when the bill is not loaded, so the mapping read below is not null.
        requireBill(billEntity);
        final Map<String, String> mapping = this.fieldMap.get(billEntity);
        final StringBuilder sb = new StringBuilder();
        String srcField;
        for (final String modelField : modelFields) {
            // Every requested field must be mapped; the first unmapped one aborts the whole list.
            srcField = mapping.get(modelField);
            if (StringUtils.isEmpty(srcField)) {
                throw new KDBizException(FormLang.fieldMappingNotFound(billEntityName, modelField));
            }
            // A comma goes before every expression except the first.
            if (sb.length() > 0) {
                sb.append(",");
            }
            // The material field selects the master id of the mapped field. For example, if
            // material maps to "m" and qty maps to "q", then ("material", "qty") gives "m.masterid
            // as material,q as qty".
            if ("material".equals(modelField)) {
                sb.append(srcField)
                        .append(".masterid")
                        .append(" as ")
                        .append(modelField);
            } else {
                sb.append(srcField)
                        .append(" as ")
                        .append(modelField);
            }
        }
        return sb.toString();
    }

    public void loadMore(final Set<String> billEntitys) {
        // A copy is taken so that removing already loaded bills does not change the caller's set.
        final Set<String> newEntitys = new HashSet<>(billEntitys);
        newEntitys.removeAll(fieldMap.keySet());
        // Nothing is queried when every requested bill is already loaded.
        if (newEntitys.isEmpty()) {
            return;
        }
        final QFilter[] filters = new QFilter[]{new QFilter("targetobj", "=", "ism_billmapcfg"),
                new QFilter("bizapp", "=", "057C+RJ/1S7U"), new QFilter("isenable", "=", true),
                new QFilter("sourcebill", "in", newEntitys)};
        // Only the new bills are fetched; mappings already held are kept as they are.
        final Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache("sbs_billfieldmapping", filters);
        if (data == null) {
            return;
        }
        for (final DynamicObject obj : data.values()) {
            this.loadMapping(obj);
        }
    }

    public void requireBill(final String billEntity) {
        String billEntityName = MetadataServiceHelper
                .getDataEntityType(billEntity)
                .getDisplayName()
                .toString();
        // Checks only that a mapping was loaded for the bill, not whether the mapping has any
        // fields.
        if (!(this.fieldMap.containsKey(billEntity))) {
            throw new KDBizException(FormLang.billMappingNotFound(billEntityName));
        }
    }

}
