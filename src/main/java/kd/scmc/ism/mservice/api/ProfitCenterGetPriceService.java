package kd.scmc.ism.mservice.api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Only genPriceTableByNoLogistBill must be implemented. The other methods default to doing
 * nothing.
 */
public interface ProfitCenterGetPriceService {
    /**
     * 根据交易对 查出来 元素能查到的可能结算的的利润发货单的结算明细 插入到 ism_profitpricetable
     * 注意不负责校验 结算明细能 否 结算 要把所有可能的行 查出来 系统的表 把时间戳 记录好 一条一条的 自己查
     *
     * @param allowEntitys
     * @param settleDetailIds
     */
    default Map<Long, Set<Long>> genPriceTable(String allowEntitys, Set<Long> settleDetailIds) {
        // The default returns an immutable empty map, so callers must not add to it.
        return Collections.emptyMap();
    }

    /**
     * 给了结算明细的id 删除所有生效的id
     *
     * @param settleDetailIds
     */
    default void deletePriceTable(Set<Long> settleDetailIds) {
    }

    /**
     * 给了结算明细的id 删除所有生效的id
     *
     * @param srcentryId
     */
    default void deletePriceTableBySrcEntryId(Map<Long, Set<Long>> srcentryId) {
    }
    /**
     * 开启定价管理 的利润结算业务
     */
    default void enableProfitSettle() {
    }

    /**
     * 没有物流的，直接生成单据的插入到ism_profitpricetable 进行适配好了，我们做一层映射吧
     * 得保证 传进来的billId无状态限制
     * @param allowEntitys
     * @param settleDetailIds
     */
    Map<Long, Set<Long>> genPriceTableByNoLogistBill(String allowEntitys,Set<Long> settleDetailIds);

}
