/*
 * Gathers check failures grouped by failure reason and then by bill id. Each bill is recorded
 * either as a whole bill or as a set of failing entries. The add methods fill failInfos.
 * initFailInfo must run after them to build the per-bill and per-entry lookups that
 * getFailByBillId and getFailByEntryId read; before it runs those lookups are empty.
 * getBillFailInfos reads failInfos directly, so it needs no initFailInfo.
 */
package kd.scmc.ism.common.model.entity.actualprice;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.scmc.ism.common.utils.CommonUtils;

public class CheckResult {

    private Map<String, Map<Long, ActualPriceBillInfo>> failInfos = new HashMap<>(16);

    Map<Long, String> failBills = new HashMap<>(16);
    Map<Long, String> failEntries = new HashMap<>(16);

    public void addWholeBillFailReson(String failReason, String entity, Collection<Long> vbillIds) {
        Map<Long, ActualPriceBillInfo> failInfo = CommonUtils.mapGetMapValue(failInfos, failReason);
        // A whole-bill record replaces any record already held under the same reason and bill id,
        // including one that lists failing entries.
        for (Long vbillId : vbillIds) {
            ActualPriceBillInfo actualPriceBillInfo = ActualPriceBillInfo.createWholeBill(entity, vbillId);
            failInfo.put(vbillId, actualPriceBillInfo);
        }
    }

    public void addEntryFailReson(String failReason, String entity, long billId, long entryId) {
        Map<Long, ActualPriceBillInfo> failInfo = CommonUtils.mapGetMapValue(failInfos, failReason);

        // Reuses the bill already recorded for this reason and id, so its entity stays the one
        // given when it was first created.
        ActualPriceBillInfo actualPriceBillInfo = getActualPriceBillInfo(entity, failInfo, billId);
        actualPriceBillInfo.addEntry(entryId);
    }

    public void addEntryFailReson(String failReason, ActualPriceEntryInfo entryInfo) {
        Map<Long, ActualPriceBillInfo> failInfo = CommonUtils.mapGetMapValue(failInfos, failReason);

        long billId = entryInfo.getBillId();

        ActualPriceBillInfo actualPriceBillInfo = getActualPriceBillInfo(entryInfo.getBillentity(), failInfo, billId);
        // Stores the given object itself, replacing any entry with the same entry id under this
        // bill and reason.
        actualPriceBillInfo.addEntry(entryInfo);
    }

    /**
     * Looks up the bill for this reason and creates it, without the whole-bill flag, if it is
     * missing.
     */
    private static ActualPriceBillInfo getActualPriceBillInfo(String entity, Map<Long, ActualPriceBillInfo> failInfo,
        long billId) {
        ActualPriceBillInfo actualPriceBillInfo = failInfo.get(billId);
        if (actualPriceBillInfo == null) {
            actualPriceBillInfo = ActualPriceBillInfo.create(entity, billId);
            failInfo.put(billId, actualPriceBillInfo);
        }
        return actualPriceBillInfo;
    }

    public Map<String, Map<Long, ActualPriceBillInfo>> getFailInfos() {
        return failInfos;
    }

    /**
     * Rebuilds both lookups from scratch on every call. Entries are keyed by entry id alone, so an
     * id failing for several reasons keeps whichever reason HashMap iteration visits last.
     * Whole-bill records add only their bill id and never their entries.
     */
    public void initFailInfo() {
        this.failBills = new HashMap<>(16);
        this.failEntries = new HashMap<>(16);
        Map<String, Map<Long, ActualPriceBillInfo>> failInfos = getFailInfos();
        for (Entry<String, Map<Long, ActualPriceBillInfo>> failMapEntry : failInfos.entrySet()) {
            String failReason = failMapEntry.getKey();
            for (ActualPriceBillInfo bill : failMapEntry.getValue().values()) {
                if (bill.isWholeBill()) {
                    failBills.put(bill.getBillId(), failReason);
                } else {
                    for (ActualPriceEntryInfo entryInfo : bill.getEntries().values()) {
                        failEntries.put(entryInfo.getEntryId(), failReason);
                    }
                }
            }
        }
    }

    public String getFailByBillId(Long billId) {
        return this.failBills.get(billId);
    }

    public String getFailByEntryId(long entryId) {
        return this.failEntries.get(entryId);
    }

    /**
     * Lists every reason recorded for each bill id, counting whole-bill and entry-level failures
     * alike.
     */
    public Map<Long, Set<String>> getBillFailInfos() {
        Map<Long, Set<String>> billFailInfos = new HashMap<>(16);
        for (Entry<String, Map<Long, ActualPriceBillInfo>> entry : this.failInfos.entrySet()) {
            String failReason = entry.getKey();
            Map<Long, ActualPriceBillInfo> idToInfos = entry.getValue();
            for (Long billId : idToInfos.keySet()) {
                CommonUtils.mapGetSetValue(billFailInfos, billId).add(failReason);
            }
        }
        return billFailInfos;
    }
}
