/*
 * Fills groupnumber and groupseq on billentry rows by copying them from the source entry, falling
 * back to source ids when they are empty. The same two keys are claimed for six target entities
 * and also returned as the source fields to prepare.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * 组号、字段赋值规则.
 *
 */
public class GroupNumValueConvert extends ImPreinValueConvert {

    private static final String GROUPNUMBER = "groupnumber";
    private static final String GROUPSEQ = "groupseq";


    @Override
    public Map<String, Set<String>> getConvertFields() {

        Map<String, Set<String>> fixFieldMap = new HashMap<>();

        // 组号字段
        Set<String> fixedFields = new HashSet<>(Arrays.asList(
            new String[]{
                GROUPNUMBER,
                GROUPSEQ}));

        fixFieldMap.put("im_saloutbill", fixedFields);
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
    public String description() {

        return ModelLang.vcGroupNumDesc();
    }

    @Override
    protected void convertBillEntryEntries(ValueConvertEntriesArgs args) {
        List<ConvertEntryArgs> groupArgs = args.getEntryArgsList();

        // Each target entry is handled on its own, and no state is kept between rows.
        for (ConvertEntryArgs arg : groupArgs) {

            DynamicObject srcObjEntry = arg.getSrcObj();
            DynamicObject destObjEntry = arg.getDestObj();
            Object groupNumValue = srcObjEntry.get(GROUPNUMBER);
            // Null and the empty string both count as missing, and the source bill's id takes
            // their place, so rows from one source bill that lack a group number share one.
            // Example: source bill id 1001 with no groupnumber gives 1001 on each such row.
            if (groupNumValue == null || StringUtils.isEmpty((String) groupNumValue)) {

                groupNumValue = arg.getBillArgs().getSrcObjId();
            }
            // Written with set rather than setPropValue, so no base-data mapping applies.
            destObjEntry.set(GROUPNUMBER, groupNumValue);
            Object groupSeqValue = srcObjEntry.get(GROUPSEQ);
            // Same rule per row: a missing groupseq becomes the source entry's own id, so entry id
            // 2002 gives 2002 and rows stay distinct within their group.
            if (groupSeqValue == null || StringUtils.isEmpty(
                (String)
                    groupSeqValue)) {

                groupSeqValue = arg.getSrcObjId();
            }

            destObjEntry.set(GROUPSEQ, groupSeqValue);
        }
    }
}
