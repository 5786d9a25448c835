/*
 * Synchronizes money fields from a source bill entry onto a linked target entry, both held as
 * DynamicObjects. getSyncFields lists the fields to load for purchase-in and sales-out bills.
 * initCurrencyInfo compares the two head currencies and, when they differ, stores a rate,
 * quotation and precision that the sync methods share. checkAndsnycEntryValues copies only when
 * the base quantities match. The price and amount fields are copied as they are, the base-currency
 * fields are converted when needed, and a purchase-in target also gets its inter-cost amount from
 * the copied base amount.
 */
package kd.scmc.ism.business.actprice.recal;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.helper.CurrencyHelper;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;

/**
 * 计算采购入库的【物料规格分录同步值】
 */
public class EntryDecimalFieldSync {

    private static final String DIRECT_QUTATION = "0";
    private static final String INDIRECT_QUTATION = "1";

    private static final String[] priceCopyFields = {"price", "priceandtax"};
    private static final String[] fullCopyFields = {"actualprice", "actualtaxprice", "discountamount"
            , "amount", "taxamount", "amountandtax"};
    private static final String[] baseCopyFields = {"curamount", "curtaxamount", "curamountandtax"};

    /**
     * 获取要同步的字段名称
     * @param entity 单据实体标识，仅采购入库、销售出库返回字段
     */
    public static Set<String> getSyncFields(String entity) {
        // Only purchase-in and sales-out bills get any fields; every other entity gets an empty
        // set, so nothing is loaded for it.
        if (!"im_purinbill".equals(entity) && !"im_saloutbill".equals(entity)) {
            return Collections.emptySet();
        }

        Set<String> entryFields = new HashSet<>();

        entryFields.addAll(Arrays.asList(priceCopyFields));
        entryFields.addAll(Arrays.asList(fullCopyFields));
        entryFields.addAll(Arrays.asList(baseCopyFields));

        // baseqty is loaded because checkAndsnycEntryValues compares it before syncing. With the
        // head currency, the result has 13 names.
        entryFields.add("baseqty");
        Set<String> fields = new HashSet<>(16);
        fields.add("currency");

        for (String entryField : entryFields) {
            fields.add("billentry."+ entryField);
        }

        return fields;
    }

    /**
     * These fields are written only by initCurrencyInfo, which must run before any sync call.
     * Nothing resets them, so a later pair of matching currencies still uses the earlier rate.
     */
    private boolean isSameCur = true;
    // 本次取得的汇率
    private BigDecimal exrate = BigDecimal.ONE;
    // 汇率报价方式
    private String quotation = DIRECT_QUTATION;
    // 本位币金额精度
    private int tgtPrecision = 10;

    public void initCurrencyInfo(DynamicObject srcBillHead, DynamicObject targetBillHead, ExRateCacheMapper exRateMapper) {
        // 本位币不为空并且要进行同步
        DynamicObject srcBaseCur = srcBillHead.getDynamicObject("currency");
        DynamicObject tgtBaseCur = targetBillHead.getDynamicObject("currency");

        if (srcBaseCur != null && tgtBaseCur != null) {
            // 货币相同不需要进行转换
            long srcCurId = srcBaseCur.getLong("id");
            long tgtCurId = tgtBaseCur.getLong("id");

            if (srcCurId != tgtCurId) {

                // The target head supplies the rate table and date. The rate is looked up from the
                // source currency into the target currency, and converted amounts are rounded to
                // the target currency's precision.
                DynamicObject exrateTable = targetBillHead.getDynamicObject("exratetable");
                long exrateTableId = exrateTable.getLong("id");
                Date exratedate = targetBillHead.getDate("exratedate");

                this.quotation = exRateMapper.getQuotation(exrateTableId,srcCurId,tgtCurId,exratedate);
                this.exrate = exRateMapper.getExRate(exrateTableId,srcCurId,tgtCurId,exratedate);
                this.tgtPrecision = tgtBaseCur.getInt("amtprecision");
                this.isSameCur = false;
            }

        }
    }

    /**
     * 检查并进行关联单据分录的【物料规格分录同步值】同步计算处理
     * @param srcentry 源单分录
     * @param targetentry 目标单分录
     */
    public void checkAndsnycEntryValues(DynamicObject srcentry, DynamicObject targetentry) {
        // 如果基本数量不等，分录不进行同步
        BigDecimal purEntryQty = srcentry.getBigDecimal("baseqty");
        BigDecimal salOutEntryQty = targetentry.getBigDecimal("baseqty");
        // Entries whose base quantities differ are left untouched, so amounts are copied only
        // between entries for the same stock quantity.
        if (purEntryQty.compareTo(salOutEntryQty) != 0) {
            return;
        }
        snycEntryValues(srcentry, targetentry);
    }

    /**
     * 进行关联单据分录的【物料规格分录同步值】同步计算处理
     * @param srcentry 源单分录
     * @param targetentry 目标单分录
     */
    public void snycEntryValues(DynamicObject srcentry, DynamicObject targetentry) {
        // The price fields and full-copy fields are written first. The base-currency fields are
        // then copied or converted, and the inter-cost step reads curamount only after that.
        snycEntryPriceValues(srcentry, targetentry);
        syncEntryValue(srcentry, targetentry, fullCopyFields);
        if (this.isSameCur) {
            syncEntryValue(srcentry, targetentry, baseCopyFields);
        } else {
            // 对此要进行转换的处理
            for (String priceCopyField : baseCopyFields) {
                BigDecimal decimal = srcentry.getBigDecimal(priceCopyField);
                BigDecimal exChangeDecimal = CurrencyHelper.exrateExchange(decimal,this.quotation,this.exrate,this.tgtPrecision);
                targetentry.set(priceCopyField,exChangeDecimal);
            }
        }

        // The target entry's parent must be a DynamicObject whose entity name identifies the bill.
        // Only purchase-in targets get intercostamt, set from the curamount just written.
        DynamicObject targetBillObj = (DynamicObject)targetentry.getParent();
        if ("im_purinbill".equals(targetBillObj.getDataEntityType().getName())) {             
            targetentry.set("intercostamt",targetentry.get("curamount"));
        }

    }

    /**
     * 同步采购入库的【物料规格分录同步-价格类字段】：[含税单价、不含税单价]
     * @param srcentry 源单分录
     * @param targetentry 目标单分录
     */
    public static void snycEntryPriceValues(DynamicObject srcentry, DynamicObject targetentry) {
        syncEntryValue(srcentry, targetentry, priceCopyFields);
    }


    /**
     * Values are set on the target as they are read from the source, with no conversion or
     * rounding.
     */
    private static void syncEntryValue(DynamicObject srcentry, DynamicObject targetentry, String[] fields) {
        for (String field : fields) {
            targetentry.set(field,srcentry.get(field));
        }
    }

}
