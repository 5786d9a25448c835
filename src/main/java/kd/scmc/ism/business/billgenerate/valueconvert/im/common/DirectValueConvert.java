/*
 * Copies fields that keep the same key from source to target bills: a fixed head list for bill
 * heads and a fixed entry list for billentry rows. getConvertFields publishes these keys per
 * target entity, and prepareSrcFields returns the same map. Head conversion gives istax a default
 * of true when the source value is null.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.entity.FieldPropertyResult;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * 直接对应
 *
 */
public class DirectValueConvert extends ImPreinValueConvert {

    private static final String[] HEAD_FIELDS = new String[]{"biztime", "bookdate", "comment",
            "istax", "inputamount", "paymode"};

    private static final String[] ENTRY_FIELDS = new String[]{"entrycomment", "material",
            "materialmasterid", "mversion", "materialname", "unit", "unit2nd", "baseunit", "qty",
            "baseqty", "qtyunit2nd", "lot", "lotnumber", "producedate", "expirydate", "auxpty",
            "project", "wbs", "configuredcode", "linetype", "tracknumber", "ecostcenter",
            "requiretype", "ispresent", "isfreegift", "discounttype"};

    /**
     * Only the im_saloutbill field set lists it. Entry conversion always asks for it, and
     * filterValidFields drops it wherever either entity lacks it.
     */
    private static final String[] SAL_OUT_EXTRA_FIELDS = new String[]{"productline"};

    @Override
    public Map<String, Set<String>> getConvertFields() {
        Map<String, Set<String>> fixFieldMap = new HashMap<>();

        // 直接转换字段
        Set<String> fixedFields = new HashSet<>(Arrays.asList(HEAD_FIELDS));
        fixedFields.addAll(Arrays.asList(ENTRY_FIELDS));
        // A copy, so adding productline leaves the shared set untouched. The other five keys all
        // map to one shared set instance.
        Set<String> salOutfixedFields = new HashSet<>(fixedFields);
        salOutfixedFields.add(SAL_OUT_EXTRA_FIELDS[0]);

        fixFieldMap.put("im_saloutbill", salOutfixedFields);
        fixFieldMap.put("im_purinbill", fixedFields);
        fixFieldMap.put("im_transinbill", fixedFields);
        fixFieldMap.put("im_transoutbill", fixedFields);
        fixFieldMap.put("im_materialreqoutbill", fixedFields);
        fixFieldMap.put("im_transdirbill", fixedFields);
        return fixFieldMap;
    }

    @Override
    public Map<String, Set<String>> prepareSrcFields() {

        return getConvertFields();
    }

    @Override
    public void convertHeads(ValueConvertHeadsArgs args) {

        String srcEntity = args.getSrcEntity();
        String destEntity = args.getDestEntity();

        List<ConvertBillArgs> groupArgs = args.getBillArgsList();

        // Resolved anew on each call, so the default set below stays on these result objects and
        // does not carry over to later groups.
        List<FieldPropertyResult> validHeadFields =
                filterValidFields(srcEntity, destEntity, HEAD_FIELDS);

        setDefaultValues(validHeadFields);

        for (ConvertBillArgs billArg : groupArgs) {

            DynamicObject srcObj = billArg.getSrcObj();
            setValuesByKeys(srcObj, validHeadFields, billArg);
        }
    }

    @Override
    protected void convertBillEntryEntries(ValueConvertEntriesArgs args) {

        // Copied into a growable list, because Arrays.asList is fixed-size and cannot take the
        // extra field.
        List<String> allFields = new ArrayList<>(Arrays.asList(ENTRY_FIELDS));
        allFields.add(SAL_OUT_EXTRA_FIELDS[0]);

        convertEntriesWithGroup(args, allFields.toArray(new String[0]));
    }

    /**
     * Only istax gets a default, so a null source istax writes true instead of null.
     */
    protected void setDefaultValues(List<FieldPropertyResult> validFields) {

        for (FieldPropertyResult validField : validFields) {
            if ("istax".equals(validField.getSrcProperty())) {
                validField.setDefaultValue(true);
            }
        }
    }

    @Override
    public String description() {

        return ModelLang.vcDirectDesc();
    }
}
