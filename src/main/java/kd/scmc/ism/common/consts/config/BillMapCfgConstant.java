/*
 * Holds the string keys of the ism_billmapcfg form, its header fields and its billentry entry
 * fields, so code reading or writing these records can name each field from one place. Every
 * member is a public static final String with no methods or state. That makes each one a
 * compile-time constant that Java inlines into callers, so changing a value needs every using
 * class recompiled. ENTRY_ENTITY_ID_BILL_ENTRY and DT_ENTRY hold the same value, so either one
 * names the same entry.
 */
package kd.scmc.ism.common.consts.config;

/**
 * 结算单据映射关系配置表
 */
public class BillMapCfgConstant {
	/**
	 * Entity key of the mapping configuration form; it has the same value as
	 * ISMEntityName.BILL_MAP_CFG.
	 */
	public static final String FORMBILLID = "ism_billmapcfg";
	
	public static final String MAINBIZORG = "mainbizorg";
	
	public static final String NUMBER = "number";
	
	public static final String NAME = "name";
	
	public static final String STATUS = "status";
	
	public static final String CREATOR = "creator";
	
	public static final String MODIFIER = "modifier";
	
	public static final String ENABLE = "enable";
	
	public static final String CREATE_TIME = "createtime";
	
	public static final String MODIFY_TIME = "modifytime";
	
	/**
	 * Header keys from number through masterid use the same texts as the matching keys in
	 * InterOrgSettleRule and IsmInterorgsettlerule.
	 */
	public static final String MASTERID = "masterid";
	
	public static final String BIZ_TYPE = "biztype";
	
	/**
	 * biztime and the bookdate key below are separate fields, so a lookup by business time does
	 * not read the booking date.
	 */
	public static final String BIZ_TIME = "biztime";
	
	/**
	 * 业务单据日期（记账日期）
	 */
	public static final String BOOK_DATE = "bookdate";
	
	public static final String MATERIAL = "material";
	
	/**
	 * 结算币别
	 */
	public static final String SETTLECY = "settlecy";
	
	/**
	 * Quantity and pricing keys; price and priceandtax are distinct fields, so code must pick the
	 * key it needs explicitly, since one key does not reach the other's value.
	 */
	public static final String QTY = "qty";
	
	public static final String UNIT = "unit";
	
	public static final String AMOUNT = "amount";
	
	public static final String PRICE = "price";
	
	public static final String PRICE_AND_TAX = "priceandtax";
	
	/**
	 * taxrateid and taxrate differ only by the id suffix, and using one where the other is meant
	 * addresses a different field.
	 */
	public static final String TAX_RATE_ID = "taxrateid";
	
	public static final String TAX_RATE = "taxrate";
	
	/**
	 * 单据类型
	 */
	public static final String BILL_TYPE = "billtype";
	/************************* 分录 ****************************/
	/**
	 * 映射关系分录标识
	 */
	public static final String ENTRY_ENTITY_ID_BILL_ENTRY = "billentry";
	/**
	 * 单据分录标识
	 */
	public static final String DT_ENTRY = "billentry";
	/**
	 * 税额
	 */
	public static final String TAX_AMOUNT = "taxamount";
	/**
	 * 价税合计
	 */
	public static final String AMOUNT_AND_TAX = "amountandtax";
	/**
	 * 折扣率
	 */
	public static final String DISCOUNT_RATE = "discountrate";
	/**
	 * 折扣额
	 */
	public static final String DISCOUNT_AMOUNT = "discountamount";
	/**
	 * 折扣类型
	 */
	public static final String DISCOUNT_TYPE = "discounttype";
	/**
	 * 单据类型
	 */
	public static final String MAIN_BILL_ENTITY = "mainbillentity";
	/**
	 * 单据分录标识
	 */
	public static final String MAIN_BILL_ENTRY_ID = "mainbillentryid";
	/**
	 * 源单ID
	 */
	public static final String MAIN_BILLID = "mainbillid";
	/**************************结算币别相关****************************/
	/**
	 * 本位币
	 */
	public static final String BASE_CURRENCY = "basecurrency";
	/**
	 * 汇率
	 */
	public static final String EXCHANGE_RATE = "exchangerate";
	/**
	 * 汇率表
	 */
	public static final String EXRATE_TABLE = "exratetable";
	/**
	 * 汇率日期
	 */
	public static final String EXRATE_DATE = "exratedate";
	
	/**
	 * 是否含税
	 */
	public static final String ISTAX = "istax";
	/**
	 * 审核人
	 */
	public static final String AUDITOR = "auditor";
	
	/** 审核日期 */
	public static final String AUDIT_DATE = "auditdate";
	/**
	 * 业务源单据类型
	 */
	public static final String SRC_BILL_ENTITY = "srcbillentity";
	/**
	 * 业务源单ID
	 */
	public static final String SRC_BILLID = "srcbillid";
	/**
	 * 业务源分录标识
	 */
	public static final String SRC_BILL_ENTRY_ID = "srcbillentryid";
	/**
	 * 是否为虚拟结算单
	 */
	public static final String IS_VIRTURALBILL = "isvirtualbill";
	
	/**
	 * 是否赠送
	 */
	public static final String IS_GIFT = "isgift";
	
	/**
	 * 归属结算关系编码，用于关联结算子表
	 */
	public static final String GROUP_NUMBER = "groupnumber";
	
	/**
	 * 归属结算序列号
	 */
	public static final String GROUP_SEQ = "groupseq";
	
	/** 站在供应商角度 被采购/被销售组织 -> 客户 */
	public static final String CUSTOMER = "customer";
	
	/** 供应商 */
	public static final String SUPPLIER = "supplier";
	
	/**  销售组织 */
	public static final String SALEORG = "saleorg";
	
	/**  采购组织 */
	public static final String PURORG = "purorg";

	/**  组织间结算时报价单 */
	public static final String QUOTATION = "quotation";

	/** 供应云 利润中心 */
	public static final String SUP_PROFITCENTER = "supprofitcenter";

	/** 需求云 利润中心 */
	public static final String DEM_PROFITCENTER = "demprofitcenter";
}
