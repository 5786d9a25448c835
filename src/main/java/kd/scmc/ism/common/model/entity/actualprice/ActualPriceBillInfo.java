/*
 * Holds one bill's entity name and id together with the entries that belong to it, keyed by entry
 * id. Entries are added either by id, which creates them on first use, or as ready-made objects. A
 * bill made by createWholeBill is flagged so that readers can treat the whole bill as covered,
 * whatever the entries map holds.
 */
package kd.scmc.ism.common.model.entity.actualprice;

import java.util.HashMap;
import java.util.Map;

public class ActualPriceBillInfo {
    
    private String entity; // 单据标识

    private long billId;
    private String billno;

    private Map<Long, ActualPriceEntryInfo> enties = new HashMap<>();

    private boolean wholeBill;

    public static ActualPriceBillInfo create(String entity, long billId) {
        ActualPriceBillInfo info = new ActualPriceBillInfo();
        info.entity = entity;
        info.billId = billId;
        return info;
    }

    public static ActualPriceBillInfo createWholeBill(String entity, long billId) {
        ActualPriceBillInfo info = create(entity, billId);
        info.wholeBill = true;
        return info;
    }

    public String getEntity() {
        return entity;
    }

    public long getBillId() {
        return billId;
    }

    /**
     * Returns the entry already stored for this id, so repeated calls share one object. Otherwise
     * it creates one tied to this bill's entity and id.
     */
    public ActualPriceEntryInfo addEntry(long entryId) {
        ActualPriceEntryInfo entryInfo = enties.get(entryId);
        if (entryInfo == null) {
            entryInfo = new ActualPriceEntryInfo(entity, billId, entryId);
            enties.put(entryId, entryInfo);
        }
        return entryInfo;
    }

    /**
     * Unlike the id overload, this replaces any entry already stored under the same entry id.
     */
    public void addEntry(ActualPriceEntryInfo entryInfo) {
        enties.put(entryInfo.getEntryId(), entryInfo);
    }

    public boolean isWholeBill() {
        return wholeBill;
    }

    public Map<Long, ActualPriceEntryInfo> getEntries() {
        return enties;
    }

    public void setBillNo(String billno) {
        this.billno = billno;
    }

    public String getBillNo() {
        return billno;
    }

}
