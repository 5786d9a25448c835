package kd.scmc.ism.common.consts.entityname;

/**
 * 实体外码
 */
public class ISMEntityName {

     /**
   	 * 内部结算通用配置表
   	 */
     public final static String INTERORG_SETTLE_CFG = "ism_interorgsettlecfg";
    /**
  	 * 结算关系判断规则表
  	 */
    public final static String SETTLE_JUDGEMENT = "ism_interorgsettlecfg";

	/**
	 * 业务流向判断规则
	 */
	public final static String BIZ_DIRECT_JUDGEMENT = "ism_bizdirectjudge";
    /**
     * 结算单字段清理规则
     */
    public final static String BILL_FIELD_RESET_RULE ="ism_billfieldresetrule";
    /**
     * 结算计划
     */
	public final static String GENERATE_PLAN = "ism_botpconfig";
	/**
	 * 结算单生成配置表
	 */
	public final static String BOTP_CONFIG = ISMEntityName.GENERATE_PLAN;
	/**
	 * 结算单据处理
	 */
	public final static String SETTLE_BILL_PROCESSOR = "ism_settlebillprocessor";
	
	/**
	 * 结算关系表
	 */
	public final static String SETTLE_RELATION = "ism_settlerelations";
	
	/**
	 * 结算映射关系配置
	 */
	public final static String BILL_MAP_CFG = "ism_billmapcfg";
	
	/**
	 * 内部交易结算规则
	 */
	public final static String INTER_ORG_SETTLE_RULE = "ism_interorgsettlerule";
	
	/**
	 * 利润中心结算规则
	 */
	public final static String PROFIT_SETTLE_RULE = "pca_profitsettlerule";
	
	/**
	 * 结算日志
	 */
	public final static String SETTLE_LOG = "ism_settlelog";
	
	/**
	 * 价格获取规则配置表
	 */
	public final static String PRICE_RULE_PLAN = "ism_priceruleplan";
	
	/**
	 * 结算参数表
	 */
	public final static String SETTLE_PARAM = "ism_settleparam";
	
	/**
	 * 结算单
	 */
	public final static String SETTLE_PRICE = "ism_settleprice";

	/**
	 * 结算单明细
	 */
	public final static String SETTLE_PRICE_DETAIL = "ism_settlepricedetail";
	
	/**
	 * 利润中心映射
	 */
	public final static String ISM_PROFIT_MAPPING = "pca_profitmapping";
	
	/**
	 * 成本结果表（通用）
	 */	
	public final static String CAL_RECORD = "cal_costrecord_subentity";
}
