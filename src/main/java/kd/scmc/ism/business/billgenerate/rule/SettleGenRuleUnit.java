/*
 * Wraps one rule configuration data object. The rule itself is parsed from the object's
 * convertinfo_tag JSON, while the source and target entity numbers are read from the object on
 * each call. build parses the rule, then resolves each field mapping against the target entity's
 * metadata, then finds the property unit for the record link. Both later steps return early when
 * there is no parsed rule.
 */
package kd.scmc.ism.business.billgenerate.rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 生成单据模型元素
 */
public class SettleGenRuleUnit {
    private SettleGenRuleElement element;
    private DynamicObject object;
    private List<FieldMappingUnit> fieldMappingUnits = new ArrayList<>(16);
    private EntryLinkPropUnit entryLinkPropUnit;

    public static SettleGenRuleUnit build(DynamicObject object) {
        SettleGenRuleUnit unit = new SettleGenRuleUnit();
        unit.object = object;
        String convertinfoTag = object.getString("convertinfo_tag");
        // parseByStr does not validate, so the link rules are not enforced on this path.
        unit.element = SettleGenRuleElement.parseByStr(convertinfoTag);
        unit.buildFieldMappingUnits();
        unit.initLinkProp();
        return unit;
    }

    private void initLinkProp() {
        if (element == null) {
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(getTargetEntity());
        List<EntryLinkElement> linkInfos = element.getLinkInfos();
        // If several links are record links, the last one wins; if none is, entryLinkPropUnit
        // stays null.
        for (EntryLinkElement linkInfo : linkInfos) {
            if (linkInfo.isRecord()) {
                entryLinkPropUnit = new EntryLinkPropUnit(linkInfo, entityType);
            }
        }
    }


    private void buildFieldMappingUnits() {
        if (element == null) {
            //规则元素为空，不构建
            return;
        }
        Map<String, FieldMappingElement> fieldMapping = element.getFieldMapping();
        if (fieldMapping == null || fieldMapping.isEmpty()) {
            //字段映射元素为空，不构建
            return;
        }
        MetadataServiceHelper.getDataEntityType(getTargetEntity());
        for (FieldMappingElement mappingElement : fieldMapping.values()) {
            FieldMappingUnit mappingUnit = FieldMappingUnit.build(mappingElement);
            // Resolving the target property here also sets each unit's entry and sub-entry flags.
            mappingUnit.setTargetEntityType(MetadataServiceHelper.getDataEntityType(getTargetEntity()));
            fieldMappingUnits.add(mappingUnit);
        }
    }

    /**
     * Union of every mapping's source field keys. Duplicates collapse, and with no mappings the
     * set is empty.
     */
    public Set<String> getFieldMapSrcFields() {
        Set<String> fields = new HashSet<>(16);
        for (FieldMappingUnit mappingUnit : fieldMappingUnits) {
            fields.addAll(mappingUnit.getSrcFields());
        }
        return fields;
    }

    public String getSourceEntity() {
        return object.getString("srcentity");
    }

    public String getTargetEntity() {
        return object.getString("tgtentity");
    }

    public SettleGenRuleElement getElement() {
        return element;
    }

    public List<FieldMappingUnit> getFieldMappingUnits() {
        return fieldMappingUnits;
    }

    public EntryLinkPropUnit getEntryLinkPropUnit() {
        return entryLinkPropUnit;
    }
}
