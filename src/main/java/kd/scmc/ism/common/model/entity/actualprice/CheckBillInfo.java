/*
 * Names a bill id and the entry ids within it that are to be checked. filter removes excluded
 * entry ids per bill and drops bills that end up with no entries.
 */
package kd.scmc.ism.common.model.entity.actualprice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckBillInfo {

    private long billId = 0L;
    /**
     * The two-argument constructor replaces this default with the caller's set itself, so
     * addEntryId then writes into the caller's set.
     */
    private Set<Long> entryIds = new HashSet<>();

    public CheckBillInfo(long billId, Set<Long> entryIds) {
        this.billId = billId;
        this.entryIds = entryIds;
    }

    public CheckBillInfo(long billId) {
        this.billId = billId;
    }

    /**
     * Does exactly what the two-argument constructor does, sharing the given set.
     */
    public static CheckBillInfo createNegPart(long billId, Set<Long> entryIds) {
        CheckBillInfo checkBillInfo = new CheckBillInfo(billId, entryIds);
        return checkBillInfo;
    }

    public long getBillId() {
        return billId;
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public boolean contains(long entryId) {
        return entryIds.contains(Long.valueOf(entryId));
    }

    public void addEntryId(long entryId) {
        entryIds.add(Long.valueOf(entryId));
    }

    /**
     * A bill with no exclusions is copied with its same entry set. Otherwise only the remaining
     * ids are kept: entries {1,2,3} with filter {2} give {1,3}, and with filter {1,2,3} the bill
     * is dropped.
     */
    public static List<CheckBillInfo> filter(List<CheckBillInfo> billInfos, Map<Long, Set<Long>> filter) {
        List<CheckBillInfo> result = new ArrayList<>(16);
        for (CheckBillInfo billInfo : billInfos) {
            long billId = billInfo.getBillId();
            Set<Long> entryIds = billInfo.getEntryIds();
            Set<Long> filterEntryIds = filter.get(billId);
            if (filterEntryIds == null || filterEntryIds.isEmpty()) {
                result.add(new CheckBillInfo(billId, entryIds));
            } else {
                Set<Long> newEntryIds = new HashSet<>(entryIds);
                newEntryIds.removeAll(filterEntryIds);
                if (!newEntryIds.isEmpty()) {
                    result.add(new CheckBillInfo(billId, newEntryIds));
                }
            }
        }
        return result;
    }
}
