/*
 * Builds the money values that a linked target entry should take from a source entry held as a
 * map. Price and amount fields are copied as they are. The three base-currency fields are
 * converted with an exchange rate only when the source and target bills have different base
 * currencies. initCurrencyInfo must run first to set that state from the bill heads; otherwise
 * values are copied unconverted. For a purchase-in target, the inter-cost amount is then set to
 * the resulting base-currency amount.
 */
package kd.scmc.ism.business.actprice.recal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.helper.CurrencyHelper;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;

/**
 * 计算采购入库的【物料规格分录同步值】
 */
public class EntryDecimalFieldMapSync {

    private static final String DIRECT_QUTATION = "0";
    private static final String INDIRECT_QUTATION = "1";

    private static final String[] priceCopyFields = {"price", "priceandtax"};
    private static final String[] fullCopyFields = {"actualprice", "actualtaxprice", "discountamount"
            , "amount", "taxamount", "amountandtax"};
    private static final String[] baseCopyFields = {"curamount", "curtaxamount", "curamountandtax"};

    /**
     * Stays true unless initCurrencyInfo finds two different non-null currencies. Nothing resets
     * it, so a later call with matching currencies leaves the earlier rate in effect.
     */
    private boolean isSameCur = true;
    // 本次取得的汇率
    private BigDecimal exrate = BigDecimal.ONE;
    // 汇率报价方式
    private String quotation = DIRECT_QUTATION;
    // 本位币金额精度
    private int tgtPrecision = 10;

    /**
     * The rate is looked up from the target head's exchange-rate table and date, converting from
     * the source currency into the target currency. If either head has no currency, the instance
     * keeps copying values unconverted.
     */
    public void initCurrencyInfo(DynamicObject srcBillHead, DynamicObject targetBillHead, ExRateCacheMapper exRateMapper) {
        // 本位币不为空并且要进行同步
        DynamicObject srcBaseCur = srcBillHead.getDynamicObject("currency");
        DynamicObject tgtBaseCur = targetBillHead.getDynamicObject("currency");
        
        if (srcBaseCur != null && tgtBaseCur != null) {
            // 货币相同不需要进行转换
            long srcCurId = srcBaseCur.getLong("id");
            long tgtCurId = tgtBaseCur.getLong("id");
        
            if (srcCurId != tgtCurId) {
            
                DynamicObject exrateTable = targetBillHead.getDynamicObject("exratetable");
                long exrateTableId = exrateTable.getLong("id");
                Date exratedate = targetBillHead.getDate("exratedate");
            
                this.quotation = exRateMapper.getQuotation(exrateTableId,srcCurId,tgtCurId,exratedate);
                this.exrate = exRateMapper.getExRate(exrateTableId,srcCurId,tgtCurId,exratedate);            
                // Converted base-currency amounts are rounded to the target currency's amount
                // precision.
                this.tgtPrecision = tgtBaseCur.getInt("amtprecision");
                this.isSameCur = false;
            }

        }
    }

    /**
     * 计算要同步到目标数据的分录金额类数据
     * @param srcEntry 按采购入库序时簿上的分录显示格式定义Map
     */
    public Map<String, Object> calculateSyncValues(Map<String, Object> srcEntry, String targetEntityName) {
        // Later putAll calls cannot clash, because the price, full-copy and base-currency key
        // groups are disjoint.
        Map<String, Object> result = new HashMap<>();
    
        result.putAll(calculatePriceValues(srcEntry));
        result.putAll(calculateFieldValues(srcEntry, fullCopyFields));
        if (this.isSameCur) {
            result.putAll(calculateFieldValues(srcEntry, baseCopyFields));
        } else {
            // 本币相关字段需要换算
            for (String priceCopyField : baseCopyFields) {
                // The map values must be BigDecimal or null, because they are cast directly before
                // conversion.
                BigDecimal decimal = (BigDecimal)srcEntry.get(priceCopyField);
                BigDecimal exChangeDecimal = CurrencyHelper.exrateExchange(decimal,this.quotation,this.exrate,this.tgtPrecision);            
                result.put(priceCopyField,exChangeDecimal);
            }
        }
        
        if ("im_purinbill".equals(targetEntityName)) {
            // The inter-cost amount takes the curamount value just placed in the result, so it
            // reflects any currency conversion.
            result.put("intercostamt",result.get("curamount"));
        }
        return result;
    }
    
    /**
     * 计算采购入库的【物料规格分录同步-价格类字段】：[含税单价、不含税单价]
     * @param srcEntry 按采购入库序时簿上的分录显示格式定义Map
     */
	public static Map<String, Object> calculatePriceValues(Map<String, Object> srcEntry) {        
        return calculateFieldValues(srcEntry, priceCopyFields);
    }

    /**
     * Keys absent from the source map still appear in the result, each with a null value.
     */
    private static Map<String, Object> calculateFieldValues(Map<String, Object> srcEntry, String[] fields) {
        Map<String, Object> result = new HashMap<>(fields.length);
        for (String field : fields) {
            result.put(field,srcEntry.get(field));
        }                
        return result;
    }

}
