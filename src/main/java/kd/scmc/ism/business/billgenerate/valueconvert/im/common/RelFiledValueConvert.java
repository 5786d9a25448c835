/*
 * Declares the relation and source-bill fields handled for six inventory target bill types, then
 * writes the source bill's identity onto each target entry. getConvertFields builds one set of
 * relation keys plus source-bill keys and maps it to every target entity name, and
 * prepareSrcFields returns the same map so the source side reads identical names. convertHeads
 * resolves the five source-bill properties once from the target's metadata. It then walks each
 * bill's "billentry" entries and stamps source entity, bill id, bill number, entry id and entry
 * seq. convertBillEntryEntries passes only the relation keys to the inherited grouped entry
 * conversion.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * 关联字段赋值
 * 关联单据：销售出库单、采购入库单、调拨入库单、调拨出库单、领料出库单、直调出库单
 */
public class RelFiledValueConvert extends ImPreinValueConvert {

    /**
     * Fourteen relation keys; they go both into the declared field map and into the grouped entry
     * conversion in convertBillEntryEntries.
     */
    private static final String[] RELATION_FIELD_KEYS =
            new String[] { "srcsystem", "srcsysbillid", "srcsysbillentryid", "srcsysbillno", "mainbillentity",
                    "mainbillid", "mainbillnumber", "mainbillentryid", "mainbillentryseq", "conbillentryid", "conbillid",
                    "conbillrownum", "conbillnumber", "conbillentity" };

    /**
     * Source-bill keys, declared here but written directly by convertHeads rather than through
     * grouped conversion.
     */
    private static final String[] SRC_BILL_FIELDS = new String[] { "srcbillentity", "srcbillid", "srcbillentryid",
            "srcbillnumber", "srcbillentryseq" };

    @Override
    public Map<String, Set<String>> getConvertFields() {

        Map<String, Set<String>> convertFields = new HashMap<>();

        // 处理关联字段和源单字段
        Set<String> relationFields = new HashSet<>(Arrays.asList(RELATION_FIELD_KEYS));
        // The union holds 19 names, 14 relation keys plus 5 source-bill keys, with no overlap.
        relationFields.addAll(Arrays.asList(SRC_BILL_FIELDS));

        // 关联字段
        convertFields.put("im_saloutbill", relationFields);
        // All six target types map to the same Set instance, so changing the set through one key
        // changes it for every key.
        convertFields.put("im_purinbill", relationFields);
        convertFields.put("im_transinbill", relationFields);
        convertFields.put("im_transoutbill", relationFields);
        convertFields.put("im_materialreqoutbill", relationFields);
        convertFields.put("im_transdirbill", relationFields);

        return convertFields;
    }

    /**
     * Delegates to getConvertFields, so every call builds a fresh map.
     */
    @Override
    public Map<String, Set<String>> prepareSrcFields() {
        // 源对象字段与赋值字段相同
        return getConvertFields();
    }

    @Override
    public void convertHeads(ValueConvertHeadsArgs args) {
        String destEntity = args.getDestEntity();
        // Metadata and the five properties are looked up once per call and reused for every bill
        // and entry below.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(destEntity);
        IDataEntityProperty srcBillEntityProp = dataEntityType.findProperty("srcbillentity");
        IDataEntityProperty srcBillIdProp = dataEntityType.findProperty("srcbillid");
        IDataEntityProperty srcBillNumberProp = dataEntityType.findProperty("srcbillnumber");
        IDataEntityProperty srcBillEntryIdProp = dataEntityType.findProperty("srcbillentryid");
        IDataEntityProperty srcBillEntrySeqProp = dataEntityType.findProperty("srcbillentryseq");

        List<ConvertBillArgs> billArgsList = args.getBillArgsList();

        for (ConvertBillArgs convertBillArgs : billArgsList) {
            DynamicObject srcObjBill = convertBillArgs.getSrcObj();
            String srcEntity = convertBillArgs.getSrcEntity();

            // The bill number is read once per source bill and copied onto each of its entries.
            String billno = srcObjBill.getString("billno");
            Map<String, List<ConvertEntryArgs>> entryArgsMap = convertBillArgs.getEntryArgsMap();
            List<ConvertEntryArgs> convertEntryArgs = entryArgsMap.get("billentry");
            // Only the "billentry" collection is handled; a bill without it is passed over with
            // nothing written.
            if (convertEntryArgs != null) {
                // 分录源单字段赋值
                for (ConvertEntryArgs entryArgs : convertEntryArgs) {
                    DynamicObject srcObjEntry = entryArgs.getSrcObj();
                    DynamicObject destObjEntry = entryArgs.getDestObj();
                    // The five writes happen inside init and reset-dirty-flag brackets, which the
                    // end calls below close in reverse order.
                    destObjEntry.beginInit();
                    destObjEntry.beginResetDirtyFlag();

                    srcBillEntityProp.setValueFast(destObjEntry, srcEntity);
                    // The bill id comes from the bill-level args and the entry id from the
                    // entry-level args, so entries of one bill share srcbillid but differ in
                    // srcbillentryid.
                    srcBillIdProp.setValueFast(destObjEntry, convertBillArgs.getSrcObjId());
                    srcBillNumberProp.setValueFast(destObjEntry, billno);
                    srcBillEntryIdProp.setValueFast(destObjEntry, entryArgs.getSrcObjId());
                    // Copies the source entry's row number, so source row 3 yields srcbillentryseq
                    // 3 on its target entry.
                    srcBillEntrySeqProp.setValueFast(destObjEntry, srcObjEntry.getInt("seq"));

                    destObjEntry.endResetDirtyFlag();
                    destObjEntry.endInit();
                }
            }
        }
    }

    @Override
    protected void convertBillEntryEntries(ValueConvertEntriesArgs args) {
        // Only the relation keys are passed here, because the source-bill keys were already set in
        // convertHeads.
        convertEntriesWithGroup(args, RELATION_FIELD_KEYS);
    }

    @Override
    public String description() {
        return ModelLang.vcRelFieldDesc();
    }

}
