/*
 * Carries one field-mapping row of a generation rule: the target field it fills and how that
 * field's value is given, either by an expression or by a table name plus field key, as chosen by
 * selectValue. Every string starts empty rather than null. SettleGenRuleElement.parseByStr
 * rebuilds the element from the rule's JSON string.
 */
package kd.scmc.ism.business.billgenerate.rule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FieldMappingElement implements Serializable {
    private String targetObjCol = "";

    /**
     * Copied from the targetobjcolkey column. targetObjCol, not this key, is the one used as the
     * map key and for the property lookup.
     */
    private String targetObjColKey = "";
    /**字段映射新增类型 1表达式；0 表名+字段key**/
    private String selectValue = "";

    /**字段映射新增表达式描述**/
    private String valuedesc = "";

    /**字段映射新增表达式**/
    private String valuekey = "";

    /**字段映射新增表达式信息**/
    private String valuekeyinfo_tag = "";

    /**
     * Builds the map of the row's value columns only, leaving out both target columns. The tag
     * value goes in twice, under valuekeyinfo and under valuekeyinfo_tag. Entries keep whatever
     * the fields hold, including empty strings.
     */
    public Map<String, String> toDynaMap() {
        Map<String, String> fieldMaps = new HashMap<>(10);
        fieldMaps.put("selectvalue", getSelectValue());
        fieldMaps.put("valuedesc", getValuedesc());
        fieldMaps.put("valuekey", getValuekey());
        fieldMaps.put("valuekeyinfo", getValuekeyinfoTag());
        fieldMaps.put("valuekeyinfo_tag", getValuekeyinfoTag());
        return fieldMaps;
    }

    public String getTargetObjCol() {
        return targetObjCol;
    }

    public void setTargetObjCol(String targetObjCol) {
        this.targetObjCol = targetObjCol;
    }

    public String getTargetObjColKey() {
        return targetObjColKey;
    }

    public void setTargetObjColKey(String targetObjColKey) {
        this.targetObjColKey = targetObjColKey;
    }

    public String getSelectValue() {
        return selectValue;
    }

    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    public String getValuedesc() {
        return valuedesc;
    }

    public void setValuedesc(String valuedesc) {
        this.valuedesc = valuedesc;
    }

    public String getValuekey() {
        return valuekey;
    }

    public void setValuekey(String valuekey) {
        this.valuekey = valuekey;
    }

    public String getValuekeyinfoTag() {
        return valuekeyinfo_tag;
    }

    public void setValuekeyinfoTag(String valuekeyinfo_tag) {
        this.valuekeyinfo_tag = valuekeyinfo_tag;
    }
}
