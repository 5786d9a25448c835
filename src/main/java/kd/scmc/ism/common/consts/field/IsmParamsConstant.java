/*
 * Names the parameter entity, its key/value field pair and the individual parameter keys. Every
 * parameter key begins with ism_.
 */
package kd.scmc.ism.common.consts.field;

public class IsmParamsConstant
{
    public static final String ENTITY_NUMBER = "im_invdbparam";
    
    /**
     * These are the field keys of the entity's key/value pair, kept separate from the ism_
     * parameter names declared below.
     */
    public static final String PARAM_KEY = "key";
    public static final String PARAM_VALUE = "value";
    
    public static final String MAX_HANDLE_SIZE = "ism_maxhandlesize";
    public static final String MAX_QUERY_COUNT = "ism_maxquerycount";
    
    public static final String PRICE_RED_BILL = "ism_priceredbill";
    /**
     * This key uses underscores, as ism_price_allow_zero, unlike ism_priceredbill and
     * ism_recaloutbill, so copy it exactly.
     */
    public static final String PRICE_ALLOW_ZERO = "ism_price_allow_zero"; 
    public static final String RECAL_OUTBILL = "ism_recaloutbill";
    
    //客户核算组织与供应商核算组织内部结算，其他核算组织之间是否单独核算每一笔内部结算单的利润
    public static final String PROFIT_SETTLE = "ism_profit_settle";
    
    // 是否跳过价目表价格
    public static final String SKIP_PRICETABLE = "ism_skip_pricetable";
    
    //是否使用一致性校验器
    public static final String CONSISTENCY_VALIDATE = "ism_consistvalidate";
    
    //一次组织调价最大明细数量
    public static final String PRICE_BATCH_SIZE = "ism_reprice_size";
}
