/*
 * Removes entries from a map of bill infos, working on the caller's map in place. doFilter removes
 * entries named in a per-bill id set and records one shared fail reason for each. dofilter asks an
 * IAcpEntryFilter about every entry, and that filter records its own reason. Both drop a bill once
 * it has no entries left, so a subclass calls them after it has filled or marked its entries.
 */
package kd.scmc.ism.business.actprice.filter.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.business.actprice.filter.AbstractActualPriceProcessor;
import kd.scmc.ism.business.actprice.filter.IAcpEntryFilter;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;

public abstract class AbstractFilterProcessor extends AbstractActualPriceProcessor {
    
    /**
     * Bills are looked up in filterInfos by billInfo.getBillId(), not by the outer map key, and a
     * bill with no set is skipped untouched. Example: filterInfos {10:{1,2}} and bill 10 holds
     * entries 1, 2 and 3; entries 1 and 2 are reported with failReason and removed, entry 3 stays,
     * and the bill stays.
     */
    protected void doFilter(String failReason, Map<Long, ActualPriceBillInfo> billInfos,
            Map<Long, Set<Long>> filterInfos) {
        Iterator<Map.Entry<Long, ActualPriceBillInfo>> iterator = billInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ActualPriceBillInfo> next = iterator.next();
            ActualPriceBillInfo billInfo = next.getValue();
            Set<Long> filterEntryIds = filterInfos.get(billInfo.getBillId());
            if (filterEntryIds == null) {
                continue;
            }
            Map<Long, ActualPriceEntryInfo> entries = billInfo.getEntries();
            Iterator<Map.Entry<Long, ActualPriceEntryInfo>> entryIterator = entries.entrySet().iterator();
            while (entryIterator.hasNext()) {
                ActualPriceEntryInfo entryInfo = entryIterator.next().getValue();
                long entryId = entryInfo.getEntryId();
                if (filterEntryIds.contains(entryId)) {
                    getResult().addEntryFailReson(failReason, entryInfo.getBillentity(), entryInfo.getBillId(),
                            entryId);
                    // Removal goes through the iterator so that the entry map can be changed while
                    // it is being walked.
                    entryIterator.remove();
                }
            }
            // Only bills that reached this point are removed when empty, so a bill that is absent
            // from filterInfos stays even if it arrived with no entries.
            if (entries.isEmpty()) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Records nothing itself; the filter's isEntryFilter both decides and reports. Every bill is
     * checked, so a bill that arrives with no entries is also removed here.
     */
    protected void dofilter(Map<Long, ActualPriceBillInfo> billInfos, IAcpEntryFilter filter) {
        Iterator<Map.Entry<Long, ActualPriceBillInfo>> iterator = billInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ActualPriceBillInfo> next = iterator.next();
            ActualPriceBillInfo billInfo = next.getValue();
            Map<Long, ActualPriceEntryInfo> entries = billInfo.getEntries();
            Iterator<Map.Entry<Long, ActualPriceEntryInfo>> entryIterator = entries.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<Long, ActualPriceEntryInfo> entryNext = entryIterator.next();
                ActualPriceEntryInfo entryInfo = entryNext.getValue();
                if (filter.isEntryFilter(entryInfo)) {
                    entryIterator.remove();
                }
            }
            if (entries.isEmpty()) {
                iterator.remove();
            }
        }
    }
    
}
