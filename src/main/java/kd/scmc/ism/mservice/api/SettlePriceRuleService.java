package kd.scmc.ism.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * All four methods are abstract. The two getPrice methods share parameter and return shapes.
 */
public interface SettlePriceRuleService {
    /**
     * 进行快速结算定价作业
     *
     * allowedEntity:只允许能 结算的几个售后 (除非 结算 规则 增加 否则外面得 屏蔽掉 更重 没有购销的情况)
     *
     * @param allowedEntity
     * @param settleIds
     * @return Long > allowedKey =1[points]加价点数  2[pjje]内部采项目金额 3[kdje]加价表格加价金额 4[ds]定额单售
     *            5[em]定额单采 6[ec]定额寄售 10[normal]正常结算  =
     *         Object simpleInfo 不作为数据库操作 方便前段配置 选择的结果
     *         Object detailBody 做为数据库操作
     */
    public Map<Long, Map<String, Object>> batchDoPricing(String allowedEntity, List<Map<String, Long>> settleIds);

    /**
     * Takes a bill entity and plain id list, while batchDoPricing takes per-row id maps. Results
     * are keyed by Long in both.
     */
    public Map<Long, Map<String, Object>> doBillPricing(String billEntity, List<Long> substance);

    /**
     * 已知结算规则的id 和币别id 计算 能用的参数 用于 非利润 计算 直接给 单据中的值表中 的字段进行赋值
     *
     * @param paramlist    放取值异常的 订单行 处理 单据相关信息1 是订单行id 能取到的最小粒度 2 是数组 list
     *            "supplier":供应商(金额) 需要根据供应商(金额) 求个平均
     *
     * @param billEntity   现在有 bom材料明细 bos_mb_mtbom_b
     *                     唯一主键: fk_mmat_mtbom 做map 中key 然后 位次 nat
     *                     里面的键只有一个 就是金额就是 面向供应商
     *                     公式的解析先不管
     */

    public Map<Object, List<Object>> getPriceInfoByCal(List<Map<String, Object>> paramlist,
        String billEntity);

    /**
     * 已知结算规则的id 和币别id 计算 能用的参数
     * 复用结算定价
     * @param paramlist    放取值异常的 订单行 处理 单据相关信息1 是订单行id 能取到的最小粒度 2 是数组 list
     *            "supplier":供应商(金额) 需要根据供应商(金额) 求个平均
     * 反算
     * @param billEntity   现在有 bom材料明细 bos_mb_mtbom_b
     *                     唯一主键: fk_mmat_mtbom 做map 中key 然后 位次 nat
     *                     里面的键只有一个 就是金额就是 面向供应商
     *                     公式的解析先不管
     */
    public Map<Object, List<Object>> getChargeAgainstPriceInfoByCal(List<Map<String, Object>> paramlist,
        String billEntity);
}
