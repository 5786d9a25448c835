package kd.scmc.ism.common.consts.billfield;

/**
 * 结算取价结果表单实体字段常量
 */
public class IsmSettlePriceLogEntryConst {

    /**
     * 分录标识
     */
    public static final String DT = "entryentity";

    /**
     * 主键
     */
    public static final String ID = "id";

    /**
     * 单据组
     */
    public static final String GROUP_SEQUENCE = "groupseq";

    /**
     * 单据组
     */
    public static final String GROUP_NUMBER = "groupnumber";

    /**
     * 单据类型
     */
    public static final String SOURCETYPE = "sourcetype";

    /**
     * 单据编号
     */
    public static final String SOURCENUM = "sourcenum";

    /**
     * 业务日期
     */
    public static final String BOOKDATE = "bookdate";

    /**
     * 手工取价
     */
    public static final String PRICEMODE = "pricemode";

    /**
     * 计算业务单结果
     */
    public static final String RESULT = "result";

    /**
     * 取价失败原因
     */
    public static final String FAILREASON = "failreason";

    /**
     * 取价失败原因标识
     */
    public static final String FAILREASON_TAG = "failreason_tag";

    /**
     * 供应组织
     */
    public static final String SUPPLY = "supply";

    /**
     * 需求组织
     */
    public static final String DEMAND = "demand";

    /**
     * 供应组织类型
     */
    public static final String SUPPLYTYPE = "supplytype";

    /**
     * 供应组织编码
     */
    public static final String SUPPLYNUM = "supplynum";

    /**
     * 需求组织类型
     */
    public static final String DEMANDTYPE = "demandtype";

    /**
     * 需求组织编码
     */
    public static final String DEMANDNUM = "demandnum";

    /**
     * 物料
     */
    public static final String MATERIAL = "material";

    /**
     * 物料名
     */
    public static final String MATERIALNAME = "materialname";

    /**
     * 辅助属性
     */
    public static final String AUXPTY = "auxpty";

    /**
     * 定价规则
     */
    public static final String PRICERULE = "pricerule";

    /**
     * 结算价来源
     */
    public static final String SETTLEPRICESRC = "settlepricesrc";

    /**
     * 加价比例（%）
     */
    public static final String ADDNRATIO = "addnratio";

    /**
     * 加价（固定）
     */
    public static final String ADDNFIXEDPRICE = "addnfixedprice";

    /**
     * 价目表
     */
    public static final String SETTLEPRICELIST = "settlepricelist";

    /**
     * 币别
     */
    public static final String CURRENCY = "currency";

    /**
     * 计量单位
     */
    public static final String UNIT = "unit";

    /**
     * 单价
     */
    public static final String PRICE = "price";

    /**
     * 含税单价
     */
    public static final String TAXANDPRICE = "taxandprice";

    /**
     * 参考成本价
     */
    public static final String COSTAMOUNT = "costamount";

    /**
     * 结算币别
     */
    public static final String SETTLECURRENCY = "settlecurrency";
    /**
     * 汇率日期
     */
    public static final String EXRATEDATE = "exratedate";

    /**
     * 结算单位
     */
    public static final String SETTLEUNIT = "settleunit";

    /**
     * 结算价
     */
    public static final String SETTLEPRICE = "settleprice";

    /**
     * 结算含税价
     */
    public static final String SETTLETAXPRICE = "settletaxprice";

    /**
     * 税率
     */
    public static final String TAXRATE = "taxrate";

    /**
     * 结算关系
     */
    public static final String SETTLERELATION = "settlerelation";

    /**
     * 结算路径
     */
    public static final String SETTLEPATH = "settlepath";

    /**
     * 源头单据
     */
    public static final String SRCID = "srcid";

    /**
     * 源头单据分录
     */
    public static final String SRCENTRYID = "srcentryid";

    /**
     * 供应方单据
     */
    public static final String SUPPLYBILLID = "supplybillid";

    /**
     * 供应方单据分录
     */
    public static final String SUPPLIERENTRYID = "supplierentryid";

    /**
     * 需求方单据
     */
    public static final String DEMANDBILLID = "demandbillid";

    /**
     * 需求方单据分录
     */
    public static final String DEMANDENTRYID = "demandentryid";

    /**
     * 操作人
     */
    public static final String OPERATOR = "operator";

    /**
     * 计算业务单时间
     */
    public static final String OPERATEDATE = "operatedate";

}
