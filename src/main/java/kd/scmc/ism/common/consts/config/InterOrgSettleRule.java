/*
 * Collects the field keys of the inter-org settlement rule. The header keys include number, name,
 * days and a start and end effective date. The entryentity entry carries per-row keys for business
 * type, material group, material and the price, tax and currency sources. The class has only
 * public static final String constants, and InterProfitSettleRule extends it, so every key here
 * can also be reached through that subclass.
 */
package kd.scmc.ism.common.consts.config;

/**
 * Not final, so it can be subclassed; static constants are resolved by the declared type, so a
 * subclass field with the same name would hide one here rather than override it.
 */
public class InterOrgSettleRule {

    public static final String NUMBER            = "number";
    public static final String NAME              = "name";
    public static final String DAYS              = "days";
    public static final String STATUS            = "status";
    public static final String CREATOR           = "creator";
    public static final String ENABLE            = "enable";
    /**
     * Key of the entry holding the rule rows; the row keys below name fields inside that entry.
     */
    public static final String ENTRY_ENTITY      = "entryentity";
    public static final String MASTERID          = "masterid";
    public static final String DEPICT            = "depict";
    public static final String START_EFFECTIVE_DATE = "starteffectivedate";
    /**
     * The validity window uses two keys, unlike the single effectivedate key in
     * IsmInterorgsettlerule.
     */
    public static final String END_EFFECTIVE_DATE = "endeffectivedate";
    public static final String SEQ  = "seq";
    // 业务类型
    public static final String BIZTYPE           = "biztype";
    // 物料组
    public static final String MATERIALGROUP     = "materialgroup";
    // 物料
    public static final String MATERIAL          = "material";
    // 结算价来源
    public static final String SETTLESOURCE      = "settlesource";
    // 税率来源
    public static final String TAXSOURCE         = "taxsource";
    // 币别来源
    public static final String CURRENCYSOURCE    = "currencysource";
    // 价格系数
    public static final String ADDNRATIO         = "addnratio";
    /**
     * Row key for the fixed add-on price, named 固定加价 in IsmInterorgsettlerule; it is a separate
     * field from addnratio.
     */
    public static final String ADDNFIXEDPRICE         = "addnfixedprice";
	
    /**自定义结算价格算子（结算单价自定义依赖算子）**/
    public static final String CUSTOMPRICEPLUGIN  = "custompriceplugin";
    /**自定义增值税算子**/
    public static final String CUSTOM_TAX_PLUGIN  = "customtaxplugin";

    /** 结算单价 */
    public static final String PRICE  = "price";
    /** 价目表价格类型 **/
    public static final String PRICELEVEL  = "pricelevel";
    /** 供应云账簿类型 **/
    public static final String ACCOUNTTYPE  = "accounttype";
    /**供应云核算体系**/
    public static final String ACCOUNTSYS = "accountsys";

    // 税率
    public static final String TAXRATE           = "taxrate";
    // 价格方案
    public static final String PRICESCHEME       = "pricescheme";

    // 需求组织
    public static final String DEMAND            = "demand";
    // 供应组织
    public static final String SUPPLIER          = "supplier";
    
	/** 供应组织云的利润中心 */
	public static final String SUPPLY_PROFIT_CENTER = "profitcenter";

	/** 供应组织云的内部交易对象利润中心 */
	public static final String DEMAND_PROFIT_CENTER = "cpprofitcenter";	

}
