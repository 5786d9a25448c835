/*
 * Collects, under one source logistics entry id, every couple settlement entries model built for
 * it, in the order they were added.
 */
package kd.scmc.ism.common.model.pricetable;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/*
 * 一个物流明细映射多个结算单
 */
public class MultiProfitSettle {

    private long srcEntryId;

    private List<CoupleSettleBillEntriesModel> entryInfos = new ArrayList<>();

    /**
     * The boxed id is unboxed on assignment, so null fails with a NullPointerException.
     */
    public MultiProfitSettle(Long srcEntryId) {
        this.srcEntryId = srcEntryId;
    }

    public void addEntryInfo(CoupleSettleBillEntriesModel cpEntryModel) {
        this.entryInfos.add(cpEntryModel);
    }

    public List<CoupleSettleBillEntriesModel> getEntryInfos() {
        return entryInfos;
    }

    public long getSrcEntryId() {
        return srcEntryId;
    }

}
