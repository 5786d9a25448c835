/*
 * Gathers field keys for the settle-price entity. It covers header fields for source and audit
 * data, and entry fields for the supply and demand sides, pricing and settlement values, failure
 * reason and grouping. It also holds the profit-centre fields and fixes the two codes of the
 * pricetype field.
 */
package kd.scmc.ism.common.consts.field;

public class IsmSettlePricingConstant
{
    /**
     * This holds the entity key ism_settleprice. ENTITY_NUMBER and SUB_ENTITY_NUMBER below hold
     * the entry and sub-entry collection keys, so pick a constant by its value rather than by its
     * name.
     */
    public static final String ENTRY_ENTITY_NUMBER = "ism_settleprice";
    
    public static final String ENTITY_NUMBER = "entryentity";
    public static final String SUB_ENTITY_NUMBER = "subentryentity";
    
    /**
     *  主表字段
     */
    public static final String SOURCE_ID = "sourceid";
    public static final String SOURCE_NUM = "sourcenum";
    public static final String SOURCE_TYPE = "sourcetype";
    
    public static final String CREATOR = "creator";
    public static final String CREATE_DATE = "createdate";
    public static final String MODIFIER = "modifier";
    public static final String MODIFY_DATE = "modifydate";
    
    /** 
     * 分录字段
     */
    public static final String SUP_AND_DEM_TYPE = "supanddemtype";
    
    // 供方
    public static final String SUPPLY = "supply";
    public static final String PRICE_TYPE = "pricetype";
    /**
     * The pricetype field holds "0" or "1"; no other code is declared here.
     */
    public static final String PRICE_TYPE_ISM = "0";
    public static final String PRICE_TYPE_PROFIT = "1";
    public static final String SUPPLY_TYPE = "supplytype";
    public static final String SUPPLY_NUM = "supplynum";
    
    // 需方
    public static final String DEMAND = "demand";
    public static final String DEMAND_TYPE = "demandtype";
    public static final String DEMAND_NUM = "demandnum";
    
    public static final String SRC_ENTRY_ID = "srcentryid";
    
    public static final String SETTLE_PRICE_SRC = "settlepricesrc";
    public static final String ADD_N_RATIO = "addnratio";
    public static final String ADD_N_FIXED_PRICE = "addnfixedprice";
    
    public static final String PRICING_CURRENCY = "currency";
    public static final String PRICING_UNIT = "unit";
    public static final String PRICING_PRICE = "price";
    public static final String PRICING_TAX_PRICE = "taxandprice";
    
    public static final String COST_AMOUNT = "costamount";
    
    public static final String SETTLE_UNIT = "settleunit";
    public static final String SETTLE_CURRENCY = "settlecurrency";
    public static final String SETTLE_RATE_DATE = "settleratedate";
    public static final String SETTLE_TAX_RATE = "taxrate";
    public static final String SETTLE_PRICE = "settleprice";
    public static final String SETTLE_TAX_PRICE = "settletaxprice";
    
    public static final String FAIL_REASON = "failreason";
    /**
     * failreason_tag pairs with failreason, the same _tag pairing used in
     * SettleBillJudgementConsts and IsmSettlepricedetailConst.
     */
    public static final String FAIL_REASON_TAG = "failreason_tag";
    
    /**
     * These are the same strings as GROUP_NUMBER and GROUP_SEQUENCE in IsmSettlepricedetailConst.
     */
    public static final String GROUP_NUMBER = "groupnumber";
    public static final String GROUP_SEQ = "groupseq";
    
    /**
     * 利润结算相关字段
     */
    // 供方利润中心
    public static final String SUPPLY_PROFIT_CENTER = "profitcenter";
    // 需方利润中心
    public static final String DEMAND_PROFIT_CENTER = "cprofitcenter";
    /**
     * The stored key is profitsetle, and lookups match this exact string.
     */
    public static final String PROFIT_SETTLE = "profitsetle";
}
