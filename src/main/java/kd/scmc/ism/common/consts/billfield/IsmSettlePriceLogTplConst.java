package kd.scmc.ism.common.consts.billfield;

/**
 * 直接取价任务模板-日志汇总表单实体常量
 */
public class IsmSettlePriceLogTplConst {

    /**
     * 数据标识
     */
    public static final String DT = "ism_orgpricelog";

    /**
     * 场景
     */
    public static final String BILLTYPEBIZ = "billtypebiz";

    /**
     * 单据编号
     */
    public static final String BILLNO = "billno";

    /**
     * 单据编号（标识）
     */
    public static final String BILLNO_TAG = "billno_tag";

    /**
     * 物料
     */
    public static final String MATERIAL_Q = "material_q";

}
