/*
 * Names the fields to blank when internal settlement applies, for purchase in and sales out target
 * bills, and applies only to types "0" and "1". Head field names and entry field names are merged
 * into one set per bill type, since the returned map does not tell head from entry.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.inner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * 内部队清时固定赋空
 *
 */
public class InnerEmptyValueConvert extends ImPreinValueConvert {

    /**
     * 表头
     */
    private static final String[] PURIN_HEAD_FIELDS = new String[] { "paycondition", "settletype" };

    /**
     * 分录
     */
    private static final String[] PURIN_ENTRY_FIELDS =
            new String[] { "provideraddress", "providerlinkman", "suplot" };

    /**
     * 表头
     */
    private static final String[] SALOUT_HEAD_FIELDS = new String[] { "settletype", "reccondition" };

    /**
     * 分录
     */
    private static final String[] SALOUT_ENTRY_FIELDS =
            new String[] { "deliveryway", "reclinkman", "deliveryaddress", "receiveaddress", "recdimension" };

    @Override
    public boolean isOnType(String type) {
        // Types other than "0" and "1", and null, return false.
        return "0".equals(type) || "1".equals(type);
    }

    @Override
    public Map<String, Set<String>> getConvertFields() {
        Map<String, Set<String>> fixFieldMap = new HashMap<>();

        Set<String> purinFields = new HashSet<>(Arrays.asList(PURIN_HEAD_FIELDS));
        // Merging gives purchase in five field names: two head fields and three entry fields.
        purinFields.addAll(Arrays.asList(PURIN_ENTRY_FIELDS));
        fixFieldMap.put("im_purinbill", purinFields);

        Set<String> saloutFields = new HashSet<>(Arrays.asList(SALOUT_HEAD_FIELDS));
        // Sales out gets seven names: two head fields and five entry fields.
        saloutFields.addAll(Arrays.asList(SALOUT_ENTRY_FIELDS));
        fixFieldMap.put("im_saloutbill", saloutFields);

        // Only these two target bill types are keyed, so any other type has no entry in the map.
        return fixFieldMap;

    }

    @Override
    public String description() {
        return ModelLang.vcInnerEmptyDesc();
    }

}
