/*
 * Declares field keys for settlement-bill judgement records. These cover numbering, the bill, the
 * balance and owner organisations with their name fields, the filter string, relation and
 * priority. They also include the judgement type with its two codes, and the supply-side and
 * demand-side profit-centre keys.
 */
package kd.scmc.ism.common.consts.field;

public class SettleBillJudgementConsts {

    private SettleBillJudgementConsts() {}
    
    public static final String NUMBER = "number";
    public static final String BILL = "bill";
    public static final String BALANCE_ORG_NAME = "balanceorgname";
    public static final String BALANCE_ORG = "balanceorg";
    public static final String OWNER_ORG_NAME = "ownerorgname";
    public static final String OWNER_ORG = "ownerorg";
    /**
     * This key is marked deprecated, while billfilterstr_tag below stays current.
     */
    @Deprecated
    public static final String BILLFILTER_STR = "billfilterstr";
    public static final String BILLFILTER_STR_TAG = "billfilterstr_tag";
    public static final String SETTLE_RELATION_NAME = "settlerelationname";
    public static final String SETTLE_RELATION = "settlerelation";
    
    public static final String PRIORITY = "priority";

    public static final String JUDGE_TYPE = "judgetype";
    public static final String JUDGE_TYPE_ORG = "0"; //按核算组织判断
    public static final String JUDGE_TYPE_ORGPRESENT = "1"; //按核算组织存在性判断

    // 供应侧利润中心
    public static final String SUPPLY_PROFIT_CENTER = "profitcenter";
    /**
     * Each profit-centre key has a companion ending in key. The demand side here uses the cp
     * prefix, not the c prefix that IsmSettlePricingConstant uses.
     */
    public static final String SUPPLY_PROFIT_CENTER_KEY = "profitcenterkey";
    // 需求侧利润中心
    public static final String DEMAND_PROFIT_CENTER = "cpprofitcenter";
    public static final String DEMAND_PROFIT_CENTER_KEY = "cpprofitcenterkey";
}
