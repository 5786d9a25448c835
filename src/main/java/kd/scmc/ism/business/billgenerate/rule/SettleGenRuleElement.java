/*
 * Builds a bill generation rule from a configuration data object or from its JSON string form.
 * parseByDynamicObject copies field mappings, business rules, entry links and extension plugins
 * out of four entry collections, then validates the links. parseByStr only deserializes and does
 * no validation. The lists and the map are returned directly, so callers share the element's state
 * and can change it.
 */
package kd.scmc.ism.business.billgenerate.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.scmc.ism.lang.ModelLang;

import org.apache.commons.lang3.StringUtils;

/**
 * 生成单据规则实例对象
 */
public class SettleGenRuleElement implements Serializable {

    /**
     * Business rules in first-seen order; each priority equals its position once duplicates are
     * dropped.
     */
    private List<FieldRuleElement> fieldRules = new ArrayList<>(16);
    /**
     * Keyed by target column, so a later row for the same target replaces an earlier one.
     */
    private Map<String, FieldMappingElement> fieldMapping = new HashMap<>(16);
    private List<EntryLinkElement> linkInfos = new ArrayList<>(16);

    //插件配置
    private List<GenPluginElement> genPlugins = new ArrayList<>(16);

    public static SettleGenRuleElement parseByDynamicObject(DynamicObject object) {
        SettleGenRuleElement ruleElement = new SettleGenRuleElement();
        ruleElement.init(object);
        ruleElement.validate();
        return ruleElement;
    }

    /**
     * Skips validate, so a rule built from a string may have no record link. SettleGenRuleUnit
     * then leaves its link property unit null.
     */
    public static SettleGenRuleElement parseByStr(String expression) {
        SettleGenRuleElement ruleElement =  SerializationUtils.fromJsonString(expression, SettleGenRuleElement.class);
        return ruleElement;
    }

    private void init(DynamicObject object) {
        DynamicObjectCollection commons = object.getDynamicObjectCollection("colsmap");
        if (commons != null) {
            for (DynamicObject common : commons) {
                String colName = common.getString("targetobjcol");
                String selectValue = common.getString("selectvalue");
                String srcCol = common.getString("valuekey");
                // Rows with no source value are dropped, even when the target column is set.
                if (StringUtils.isEmpty(srcCol)) {
                    continue;
                }
                FieldMappingElement fieldMap = new FieldMappingElement();
                fieldMap.setTargetObjCol(colName);
                fieldMap.setTargetObjColKey(common.getString("targetobjcolkey"));
                fieldMap.setSelectValue(selectValue);
                fieldMap.setValuedesc(common.getString("valuedesc"));
                fieldMap.setValuekey(srcCol);
                fieldMap.setValuekeyinfoTag(common.getString("valuekeyinfo_tag"));
                fieldMapping.put(colName, fieldMap);
            }
        }

        //校验业务规则
        DynamicObjectCollection rules = object.getDynamicObjectCollection("ruleentry");
        if (rules != null) {
            // Tracks the rule keys already seen. A repeated key is skipped and does not use up a
            // priority number.
            Set<String> ruleIds = new HashSet<>(rules.size());
            int i = 0;
            for (DynamicObject rule : rules) {
                String ruleKey = rule.getString("rulekey");
                if (ruleIds.add(ruleKey)) {
                    FieldRuleElement pluginElement = new FieldRuleElement();
                    pluginElement.setRuleKey(ruleKey);
                    // Example: keys A, B, A, C give A=0, B=1 and C=2.
                    pluginElement.setPriority(i);
                    fieldRules.add(pluginElement);
                    i++;
                }
            }
        }

        //初始化单据关联关系
        DynamicObjectCollection linkMap = object.getDynamicObjectCollection("linkmap");
        if (linkMap != null) {
            for (DynamicObject linkEntry : linkMap) {
                EntryLinkElement linkInfo = new EntryLinkElement();
                linkInfo.setRecord(linkEntry.getBoolean("recordlink"));
                linkInfo.setSourceEntryKey(linkEntry.getString("sourceentrykey"));
                linkInfo.setSourceLinkEntryKey(linkEntry.getString("sourcelinkentrykey"));
                linkInfo.setTargetEntryKey(linkEntry.getString("targetentrykey"));
                linkInfo.setTargetLinkEntyrkey(linkEntry.getString("targetlinkentrykey"));
                // A link is kept only if it has both a source and a target entry key. The link
                // entry keys and the record flag are not checked here.
                if (!StringUtils.isEmpty(linkInfo.getSourceEntryKey())
                        && !StringUtils.isEmpty(linkInfo.getTargetEntryKey())) {
                    linkInfos.add(linkInfo);
                }
            }
        }

        //初始化扩展插件
        DynamicObjectCollection pluginMap = object.getDynamicObjectCollection("pluginentry");
        // Plugin rows are added in row order as they are, even with an empty class name.
        if (pluginMap != null) {
            for (DynamicObject pluginEntry : pluginMap) {
                GenPluginElement pluginElement = new GenPluginElement();
                pluginElement.setPluginClass(pluginEntry.getString("pluginclass"));
                genPlugins.add(pluginElement);
            }
        }
    }

    private void validate() {
        validateLinkInfo();
    }

    /**
     * Throws when no link is left after filtering, when a second record link is met, or when none
     * is found. A rule that passes therefore has exactly one record link.
     */
    private void validateLinkInfo() {
        if (linkInfos == null || linkInfos.size() == 0) {
            throw new KDBizException(ModelLang.linkInfoCannotBeEmpty());
        }
        boolean isRecord = false;
        for (EntryLinkElement linkInfo : linkInfos) {

            if (linkInfo.isRecord()) {
                if (isRecord) {
                    throw new KDBizException((ModelLang.onlyOneRecordLink()));
                }
                isRecord = true;
            }
        }
        if (!isRecord) {
            throw new KDBizException(ModelLang.pleaseConfigRecordLink());
        }
    }

    public List<FieldRuleElement> getFieldRules() {
        return fieldRules;
    }

    public Map<String, FieldMappingElement> getFieldMapping() {
        return fieldMapping;
    }

    public List<EntryLinkElement> getLinkInfos() {
        return linkInfos;
    }

    /**
     * Replaces the list without validating it again.
     */
    public void setLinkInfos(List<EntryLinkElement> linkInfos) {
        this.linkInfos = linkInfos;
    }

    public List<GenPluginElement> getGenPlugins() {
        return genPlugins;
    }
}
