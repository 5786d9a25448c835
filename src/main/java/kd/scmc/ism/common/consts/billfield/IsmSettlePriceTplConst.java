package kd.scmc.ism.common.consts.billfield;

/**
 * 直接取价任务模板表单实体常量
 *
 */
public class IsmSettlePriceTplConst {

    /**
     * 直接取价任务模板 - 表单标识
     */
    public static final String DT = "ism_settlepricetpl";

    /**
     * 供应组织
     */
    public static final String BALANCEORG_Q = "balanceorg_q";

    /**
     * 需求组织
     */
    public static final String OPPOSITEORG_Q = "oppositeorg_q";

    /**
     * 场景 - 生效判断依据
     */
    public static final String BILLTYPEBIZ = "billtypebiz";

    /**
     * 日期 - 开始日期
     */
    public static final String DATERANGE_STARTDATE = "daterange_startdate";

    /**
     * 日期 - 结束日期
     */
    public static final String DATERANGE_ENDDATE = "daterange_enddate";

    /**
     * 取价来源
     */
    public static final String PRICESRC_Q = "pricesrc_q";

    /**
     * 业务单据bos（通用字段）
     */
    public static final String BILLNO = "billno";

    /**
     * 业务单据bos（标识）
     */
    public static final String BILLNO_TAG = "billno_tag";

    /**
     * 结算取价无结果时取价
     */
    public static final String ONLYEMPTYSETTLEPRICE = "onlyemptysettleprice";

    /**
     * 以上全部字段，逗号分隔
     */
    public static final String AllProperty = BALANCEORG_Q + ", "
            + OPPOSITEORG_Q + ", "
            + BILLTYPEBIZ + ", "
            + DATERANGE_STARTDATE + ", "
            + DATERANGE_ENDDATE + ", "
            + PRICESRC_Q + ", "
            + BILLNO + ", "
            + BILLNO_TAG + ", "
            + ONLYEMPTYSETTLEPRICE;
}
