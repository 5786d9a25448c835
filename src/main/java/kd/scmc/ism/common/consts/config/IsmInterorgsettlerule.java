package kd.scmc.ism.common.consts.config;

/**
 *内部交易结算规则默认配置
 */
public interface IsmInterorgsettlerule {

	/**
	 * 单据标识
	 */
	String P_name = "ism_interorgsettlerule";
	
	/**
	 * 规则编码
	 */
	String F_number = "number";
	/**
	 * 规则名称
	 */
	String F_name = "name";
	/**
	 * 状态
	 */
	String F_status = "status";
	/**
	 * 创建人
	 */
	String F_creator = "creator";
	/**
	 * 修改人
	 */
	String F_modifier = "modifier";
	/**
	 * 启用
	 */
	String F_enable = "enable";
	/**
	 * 创建时间
	 */
	String F_createtime = "createtime";
	/**
	 * 修改时间
	 */
	String F_modifytime = "modifytime";
	/**
	 * 主数据内码
	 */
	String F_masterid = "masterid";
	/**
	 * 描述
	 */
	String F_depict = "depict";
	/**
	 * 生效日期
	 */
	String F_effectivedate = "effectivedate";
	
	/**
	 * 单据类型分录 
	 */
	String E_entryentity = "entryentity";
	/**
	 * 业务类型 
	 */
	String EF_biztype = "biztype";
	/**
	 * 物料组  
	 */
	String EF_materialgroup = "materialgroup";
	/**
	 * 物料 
	 */
	String EF_material = "material";
	/**
	 * 结算价来源 
	 */
	String EF_settlesource = "settlesource";
	/**
	 * 税率来源 
	 */
	String EF_taxsource = "taxsource";
	/**
	 * 币别来源 
	 */
	String EF_currencysource = "currencysource";
	/**
	 * 价格系数 
	 */
	String EF_addnratio = "addnratio";
	/**
	 * 自定义结算单价算子 
	 */
	String EF_custompriceplugin = "custompriceplugin";
	/**
	 * 自定义结算税率算子 
	 */
	String EF_customtaxplugin = "customtaxplugin";
	/**
	 * 固定加价 
	 */
	String EF_addnfixedprice = "addnfixedprice";
	/**
	 * 价目表价格类型
	 */
	String EF_pricelevel = "pricelevel";

	/**
	 * 供应云核算体系 
	 */
	String EF_accountsys = "accountsys";
	/**
	 * 结算单价来源选项卡key
	 */
	String SETTLE_PRICE = "settleprice";
	/**
	 * 结算组织价格政策
	 */
	String SETTLEORG_PRICE_POLICY = "1";
	/**
	 * 对应订单
	 */
	String CORRESPOND_ORDER = "2";
	/**
	 * 被采购组织采购价
	 */
	String SETTLEORG_PUR = "3";
	/**
	 * 被采购组织成本
	 */
	String SETTLEORG_COST = "4";
	/**
	 * 自定义插件
	 */
	String CUSTOM_PULGIN = "5";
	
}
