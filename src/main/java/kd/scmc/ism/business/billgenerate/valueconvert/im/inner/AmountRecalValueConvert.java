/*
 * Lists the amount-related fields to recalculate, per target inventory bill type, and applies only
 * to types "0" and "1". Sales out bills get twenty pricing, tax, currency and discount fields.
 * Purchase in bills get those twenty plus three deduction and cost fields. Transfer in and out
 * bills share one three-field set, and material requisition out bills have their own three-field
 * set.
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
 * 金额重算
 */
public class AmountRecalValueConvert extends ImPreinValueConvert {

    /**
     * 直接赋值字段
     */
    private static final String[] DIRECT_VALUE = new String[] { "discounttype" };

    @Override
    public boolean isOnType(String type) {
        // Any other type string, including null, yields false because the literal is the receiver
        // of equals.
        return "0".equals(type) || "1".equals(type);
    }

    @Override
    public Map<String, Set<String>> getConvertFields() {
        Map<String, Set<String>> amountFieldMap = new HashMap<>();
        Set<String> amountFields = new HashSet<>(Arrays.asList(
                new String[] { "currency", "settlecurrency", "exchangerate", "exratetable", "exratedate", "price",
                        "taxrate", "taxamount", "curtaxamount", "priceandtax", "discountrate", "discountamount",
                        "amount", "curamount", "amountandtax", "curamountandtax", "taxrateid", "actualprice",
                        "actualtaxprice", "quotation" }));
        // The twenty-name set used for sales out bills and as the base of the purchase in set.
        amountFieldMap.put("im_saloutbill", amountFields);

        Set<String> purinBillFields =
                new HashSet<>(Arrays.asList(new String[] { "curdeductibleamt", "intercostamt", "deductiblerate" }));
        // The extras are copied into a separate set, so the sales out set keeps its twenty names
        // and the purchase in set has twenty-three.
        purinBillFields.addAll(amountFields);
        amountFieldMap.put("im_purinbill", purinBillFields);

        // One set instance is registered for both transfer in and transfer out bills.
        Set<String> transAmountFields = new HashSet<>(Arrays.asList(new String[] { "settlescurrency", "price", "amount" }));

        amountFieldMap.put("im_transinbill", transAmountFields);

        amountFieldMap.put("im_transoutbill", transAmountFields);

        Set<String> matReqAmountFields =
                new HashSet<>(Arrays.asList(new String[] { "settlecurrency", "price", "amount" }));

        // Material requisition out bills get their own set, built separately from the transfer
        // set.
        amountFieldMap.put("im_materialreqoutbill", matReqAmountFields);

        return amountFieldMap;
    }

    @Override
    public String description() {
        return ModelLang.vcAmountRecalDesc();
    }

}
