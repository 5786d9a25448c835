/*
 * Fills the relation quantity fields of each target inventory entry: each "remaining" field takes
 * the source entry's qty or baseqty, and each "done" field is set to zero. getConvertFields
 * declares the fields this converter owns for each target entity. prepareSrcFields asks for qty
 * and baseqty from the source entries, and convertBillEntryEntries writes the values. The field
 * lists are resolved against the target entity once per call and then applied to every entry.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * 业务目的：
 * <p>
 * 此类用于库存单据生单时，目标单分录各关联数量字段的处理：“未XX”数量取源单数量，“已XX”数量清零
 */
public class JoinQtyValueConvert extends ImPreinValueConvert {

    /**
     * 取源单库存主单位数量（baseqty）的“未XX”字段
     */
    private final static String[] REMAIN_UN_BASE_FIELDS = new String[] {
        "remainreturnbaseqty" //未退货数量（库存主单位）
        ,"remainjoinpricebaseqty" //未核价数量（库存主单位）
        ,"remaincfmbaseqty" //未变价数量（库存主单位）

        ,"remaintransinbaseqty" //未调入数量（库存主单位）
        ,"vmiremainsettlebaseqty" //VMI未结算数量（库存主单位）

        ,"unverifybaseqty" //未盘点数量（库存主单位）
        ,"entrustunverifybaseqty" //委托方未盘点数量（库存主单位）
    };
    /**
     * 取源单数量（qty）的“未XX”字段
     */
    private final static String[] REMAIN_UN_QTY_FIELDS = new String[] {
        "remainreturnqty" //未退货数量
        ,"remainjoinpriceqty" //未核价数量
        ,"remaincfmqty" //未变价数量

        ,"remaintransinqty" //未调入数量
        ,"vmiremainsettleqty" //VMI未结算数量

        ,"unverifyqty" //未盘点数量
        ,"entrustunverifyqty" //委托方未盘点数量

        ,"remainpurqty"//领料出库单-未采购数量
    };
    /**
     * 需清零的“已XX”数量字段
     */
    private final static String[] ZERO_FIELDS = new String[] {
        "returnbaseqty" //退货数量（库存主单位）
        ,"returnqty" //退货数量

        ,"joinpricebaseqty" //核价数量（库存主单位）
        ,"joinpriceqty" //核价数量
        ,"joincfmbaseqty" //参与变价单数量（库存主单位）
        ,"joincfmqty" //参与变价单数量
        ,"verifyqty"//盘点数量
        ,"verifybaseqty"//盘点数量（库存主单位）

        ,"entrustverifyqty" //委托方已盘点数量
        ,"entrustverifybaseqty" //委托方已盘点数量（库存主单位）

        ,"transinbaseqty" //已调入数量（库存主单位）
        ,"transinqty" //已调入数量

        ,"vmisettleqty" //VMI结算数量
        ,"vmisettlebaseqty" //VMI结算数量（库存主单位）

        ,"purchasedqty"//领料出库单-已采购数量
    };


    @Override
    public Map<String, Set<String>> getConvertFields() {

        // The capacity of 2 is only a starting size; the map grows to hold the five entity keys.
        Map<String, Set<String>> billFieldMap = new HashMap<>(2);

        //销售出库单
        Set<String> salOutBillFields = new HashSet<>(Arrays.asList(
            "returnbaseqty", "remainreturnbaseqty", "returnqty", "remainreturnqty"
            ,"remainjoinpricebaseqty", "joinpricebaseqty", "remainjoinpriceqty","joinpriceqty"
            ,"verifyqty", "verifybaseqty","unverifyqty", "unverifybaseqty"
            ,"entrustverifyqty", "entrustverifybaseqty","entrustunverifyqty", "entrustunverifybaseqty"
            ,"joincfmbaseqty", "joincfmqty","remaincfmqty", "remaincfmbaseqty"
        ));
        billFieldMap.put("im_saloutbill", salOutBillFields);

        // Purchase-in also owns the VMI settlement pair but not the price-change (cfm) fields,
        // which only sales-out lists.
        Set<String> purInBillFields = new HashSet<>(Arrays.asList(
            "joinpriceqty", "remainjoinpriceqty", "remainreturnqty"
            , "joinpricebaseqty", "returnqty", "returnbaseqty"
            , "remainreturnbaseqty","remainjoinpricebaseqty", "unverifybaseqty"
            , "verifyqty", "verifybaseqty", "unverifyqty"
            , "vmisettleqty", "vmisettlebaseqty", "vmiremainsettleqty", "vmiremainsettlebaseqty"
        ));
        billFieldMap.put("im_purinbill", purInBillFields);

        Set<String> transInBillFields = new HashSet<>(Arrays.asList(
            "remainreturnqty", "remainreturnbaseqty", "returnqty", "returnbaseqty"
        ));
        billFieldMap.put("im_transinbill", transInBillFields);

        Set<String> transOutBillFields = new HashSet<>(Arrays.asList(
            "remainreturnqty", "remainreturnbaseqty", "returnqty", "returnbaseqty"
            , "transinbaseqty", "remaintransinbaseqty", "transinqty", "remaintransinqty"
        ));
        billFieldMap.put("im_transoutbill", transOutBillFields);

        // Material requisition is the only entity that owns purchasedqty and remainpurqty.
        Set<String> materialReqOutBillFields = new HashSet<>(Arrays.asList(
            "returnbaseqty", "remainreturnbaseqty", "returnqty", "remainreturnqty"
            , "vmisettleqty", "vmisettlebaseqty", "vmiremainsettleqty", "vmiremainsettlebaseqty"
            , "purchasedqty","remainpurqty"
        ));
        billFieldMap.put("im_materialreqoutbill", materialReqOutBillFields);

        return billFieldMap;
    }

    @Override
    public Map<String, Set<String>> prepareSrcFields() {
        Map<String, Set<String>> convertFields = new HashMap<>();
        // A single Set holding qty and baseqty is shared by all six source entity keys, including
        // im_transdirbill.
        Set<String> relationFields = new HashSet<>(2);
        relationFields.add("qty");
        relationFields.add("baseqty");
        convertFields.put("im_saloutbill",relationFields);
        convertFields.put("im_purinbill",relationFields);
        convertFields.put("im_transinbill",relationFields);
        convertFields.put("im_transoutbill",relationFields);
        convertFields.put("im_materialreqoutbill",relationFields);
        convertFields.put("im_transdirbill",relationFields);
        return convertFields;
    }

    @Override
    protected void convertBillEntryEntries(ValueConvertEntriesArgs args) {

        String destEntity = args.getDestEntity();
        List<ConvertEntryArgs> groupArgs = args.getEntryArgsList();

        // Each array is filtered for the target entity once, before the loop, so the per-row work
        // is only direct setValueFast writes.
        List<IDataEntityProperty> unBaseQtyFields = filterValidFields(destEntity, REMAIN_UN_BASE_FIELDS);
        List<IDataEntityProperty> unQtyFields = filterValidFields(destEntity, REMAIN_UN_QTY_FIELDS);
        List<IDataEntityProperty> qtyField = filterValidFields(destEntity, ZERO_FIELDS);

        for (ConvertEntryArgs arg : groupArgs) {
            DynamicObject srcObjEntry = arg.getSrcObj();
            DynamicObject destObjEntry = arg.getDestObj();

            // “未XX”数量取源单数量
            BigDecimal srcQty = srcObjEntry.getBigDecimal("qty");
            for (IDataEntityProperty field : unQtyFields) {
                field.setValueFast(destObjEntry,srcQty);
            }
            BigDecimal srcBaseQty = srcObjEntry.getBigDecimal("baseqty");
            for (IDataEntityProperty field : unBaseQtyFields) {
                field.setValueFast(destObjEntry,srcBaseQty);
            }

            // The zeroed names appear in neither remaining-field array, so running this loop last
            // overwrites none of the values copied above.
            for (IDataEntityProperty field : qtyField) {
                field.setValueFast(destObjEntry,BigDecimal.ZERO);
            }
        }
    }

    @Override
    public String description() {
        // The display description comes from ModelLang.
        return ModelLang.vcJoinQtyDesc();
    }

}
