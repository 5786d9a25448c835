package kd.scmc.ism.common.consts.billfield;

/**
 * 结算取价模板实体字段常量
 */
public class IsmSettlePriceTplEntryConst {

    /**
     * 主键
     */
    public static final String ID = "id";

    /**
     * 分录标识
     */
    public static final String DT = "entryentity";

    /**
     * 源头单据编号
     */
    public static final String SOURCENUM = "sourcenum";

    /**
     * 源头单据类型
     */
    public static final String SOURCETYPE = "sourcetype";

    /**
     * 源头单据
     */
    public static final String SRCID = "srcid";

    /**
     * 源头单据分录
     */
    public static final String SRCENTRYID = "srcentryid";

    /**
     * 业务日期
     */
    public static final String BIZTIME = "biztime";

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
     * 需求组织类型
     */
    public static final String DEMANDTYPE = "demandtype";

    /**
     * 供应组织编码
     */
    public static final String SUPPLYNUM = "supplynum";

    /**
     * 需求组织编码
     */
    public static final String DEMANDNUM = "demandnum";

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
     * 汇率日期
     */
    public static final String EXRATEDATE = "exratedate";

    /**
     * 含税
     */
    public static final String ISTAX = "istax";

    /**
     * 辅助属性
     */
    public static final String AUXPTY = "auxpty";

    /**
     * 计量单位
     */
    public static final String UNIT = "unit";

    /**
     * 数量
     */
    public static final String QTY = "qty";

    /**
     * 当前税率
     */
    public static final String TAXRATE = "taxrate";

    /**
     * 原税率
     */
    public static final String TAXRATE_OLD = "taxrate_old";

    /**
     * 原结算价
     */
    public static final String SETTLEPRICE_OLD = "settleprice_old";

    /**
     * 结算币别
     */
    public static final String SETTLECURRENCY = "settlecurrency";

    /**
     * 物料
     */
    public static final String MATERIAL = "material";

    /**
     * 结算价
     */
    public static final String SETTLEPRICE = "settleprice";

    /**
     * 原结算含税价
     */
    public static final String SETTLETAXPRICE_OLD = "settletaxprice_old";

    /**
     * 结算含税价
     */
    public static final String SETTLETAXPRICE = "settletaxprice";

    /**
     * 手工冲调
     */
    public static final String PRICEMODE = "pricemode";

    /**
     * 结算价来源
     */
    public static final String SETTLEPRICESRC = "settlepricesrc";

    /**
     * 原结算价来源
     */
    public static final String SETTLEPRICESRC_OLD = "settlepricesrc_old";

    /**
     * 计算业务单结果
     */
    public static final String RESULT = "result";

    /**
     * 取价信息
     */
    public static final String PRICEINFO = "priceinfo";

    /**
     * 取价信息（标识）
     */
    public static final String PRICEINFO_TAG = "priceinfo_tag";

    /**
     * 定价规则
     */
    public static final String PRICERULE = "pricerule";

    /**
     * 原定价规则
     */
    public static final String PRICERULE_OLD = "pricerule_old";

    /**
     * 单据组
     */
    public static final String GROUPNUMBER = "groupnumber";

    /**
     * 单据组
     */
    public static final String GROUPSEQ = "groupseq";

    /**
     * 序号
     */
    public static final String SEQ = "seq";

    /**
     * 取价日志
     */
    public static final String PRICELOG = "pricelog";

    /**
     * 取价日志明细序号（日志汇总表）
     */
    public static final String ENTRYSEQ = "entryseq";

    /**
     * 结算关系
     */
    public static final String SETTLERELATION = "settlerelation";

    /**
     * 结算路径
     */
    public static final String SETTLEPATH = "settlepath";


    // 辅助处理字段
    /**
     * 取价来源 - 实际成本价
     */
    public static final String PRICE_SRC_ACTUAL_COST = "acp";
}
