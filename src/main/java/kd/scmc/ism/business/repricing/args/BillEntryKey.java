/*
 * Identifies a bill entry by org, bill entity, bill id and entry id, together with the entity,
 * bill id and entry id of its source. These identity fields are final. The base currency and the
 * recalculation info map are mutable and are filled in after construction.
 */
package kd.scmc.ism.business.repricing.args;

import java.util.HashMap;
import java.util.Map;

public class BillEntryKey {

    private final long orgId;

    private final String billEntityId;
    private final long billId;
    private final long entryId;

    private final String srcBillEntityId;
    private final long srcBillId;
    private final long srcEntryId;

    /**
     * Holds 0 until setBasecurrency is called.
     */
    private long basecurrency;

    /**
     * setRecalInofs merges the given entries into this map instead of replacing it, and the getter
     * returns the live map, so callers can change it directly.
     */
    private Map<String, Object> recalInofs = new HashMap<>(16);

    public BillEntryKey(long orgId, String billEntityId, long billId, long entryId, String srcBillEntityId, long srcBillId, long srcEntryId) {
        this.orgId = orgId;
        this.billEntityId = billEntityId;
        this.billId = billId;
        this.entryId = entryId;
        this.srcBillEntityId = srcBillEntityId;
        this.srcBillId = srcBillId;
        this.srcEntryId = srcEntryId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    public long getBillId() {
        return billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public String getSrcBillEntityId() {
        return srcBillEntityId;
    }

    public long getSrcBillId() {
        return srcBillId;
    }

    public long getSrcEntryId() {
        return srcEntryId;
    }

    public Map<String, Object> getRecalInofs() {
        return recalInofs;
    }

    public void setRecalInofs(Map<String, Object> stringObjectMap) {
        this.recalInofs.putAll(stringObjectMap);
    }


    public long getBasecurrency() {
        return basecurrency;
    }

    public void setBasecurrency(long basecurrency) {
        this.basecurrency = basecurrency;
    }

}
