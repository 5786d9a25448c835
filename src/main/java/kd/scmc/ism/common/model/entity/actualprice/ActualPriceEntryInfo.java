/*
 * Describes one bill entry taking part in actual-cost pricing: its own bill, its source bill, the
 * supplier-side and demand-side bill entries it pairs with, and the price table for each side. Its
 * side is decided only by the bill entity string: "im_saloutbill" is the supplier side and
 * "im_purinbill" is the demand side. getCoupleInfos derives the counterpart entries from the
 * stored ids of the other side. For a supplier, demand entries registered through
 * addMultiDemPriceTable take precedence over those ids. Of all the setters, only setSupDemBillInfo
 * turns isAcpPricing on.
 */
package kd.scmc.ism.common.model.entity.actualprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class ActualPriceEntryInfo {

    private String billentity;
    private long billId;
    private long entryId;
    private BigDecimal baseQty;

    private String srcEntity;
    private long srcBillId;
    private long srcEntryId;
    /**
     * Defaults to false and is set true only by setSupDemBillInfo; setSupBillInfo and
     * setDemBillInfo leave it unchanged.
     */
    private boolean isAcpPricing;

    private long supplierId;
    private long supplierBillId;
    private long supplierEntryId;

    private long demandId;
    private long demandBillId;
    private long demandEntryId;

    private String groupNum;
    private String groupSeq;

    private long warehouseId;
    private long invTypeId;
    private String demandEntity;
    private String supplierEntity;

    /**
     * Both price tables stay null until a setter, syncPriceTable or addMultiDemPriceTable fills
     * them, and callers reading them must allow for that.
     */
    private DynamicObject supPriceTable = null;
    private DynamicObject demPriceTable = null;
    // demand entryId, entryinfo
    private Map<Long, ActualPriceEntryInfo> entryIdToEntryInfo = new HashMap<>();

    public ActualPriceEntryInfo(String billentity, long billId, long entryId) {
        this.billentity = billentity;
        this.billId = billId;
        this.entryId = entryId;
    }

    public long getBillId() {
        return billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setSrcInfo(String srcEntity, long srcBillId, long srcEntryId) {
        this.srcEntity = srcEntity;
        this.srcBillId = srcBillId;
        this.srcEntryId = srcEntryId;
    }

    public long getSrcBillId() {
        return srcBillId;
    }

    public long getSrcEntryId() {
        return srcEntryId;
    }

    public void setSupDemBillInfo(String supplierEntity, long supplierBillId, long supplierEntryId,
            String demandEntity, long demandBillId, long demandEntryId) {
        this.supplierEntity = supplierEntity;
        this.supplierBillId = supplierBillId;
        this.supplierEntryId = supplierEntryId;
        this.demandEntity = demandEntity;
        this.demandBillId = demandBillId;
        this.demandEntryId = demandEntryId;
        this.isAcpPricing = true;
    }

    public void setSupBillInfo(String entity, long supplierBillId, long supplierEntryId) {
        this.supplierEntity = entity;
        this.supplierBillId = supplierBillId;
        this.supplierEntryId = supplierEntryId;
    }

    public void setDemBillInfo(String entity, long demandBillId, long demandEntryId) {
        this.demandEntity = entity;
        this.demandBillId = demandBillId;
        this.demandEntryId = demandEntryId;
    }

    /**
     * The first argument is the supplier id and the second the demand id, even though they are
     * assigned in the other order.
     */
    public void setGroupInfo(long supplieryId, long demandId, String groupNumber, String groupseq) {
        this.demandId = demandId;
        this.groupNum = groupNumber;
        this.supplierId = supplieryId;
        this.groupSeq = groupseq;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public long getDemandId() {
        return this.demandId;
    }

    public void setWarehouseAndInvType(long warehouseId, long invTypeId) {
        this.warehouseId = warehouseId;
        this.invTypeId = invTypeId;
    }

    public long getWarehouseId() {
        return warehouseId;
    }

    public long getInvTypeId() {
        return invTypeId;
    }

    public String getBillentity() {
        return billentity;
    }

    public boolean isAcpPricing() {
        return this.isAcpPricing;
    }

    /**
     * Takes the first element of getCoupleInfos, or null when there is none. For a supplier with
     * several registered demand entries, the list follows HashMap iteration, so which one comes
     * first is not fixed.
     */
    public ActualPriceEntryInfo getCoupleInfo() {
        List<ActualPriceEntryInfo> coupleInfos = getCoupleInfos();
        if (coupleInfos == null || coupleInfos.isEmpty()) {
            return null;
        }
        return coupleInfos.get(0);
    }

    /**
     * A supplier with a demand entity gets a single fresh counterpart built from the demand fields
     * when no demand entries are registered, or else a new list of the registered ones. A demand
     * with a supplier entity gets a fresh supplier counterpart. Every other case returns null,
     * including entries whose bill entity is neither of the two.
     */
    public List<ActualPriceEntryInfo> getCoupleInfos() {
        if (isSupplier() && StringUtils.isNotBlank(demandEntity)) {
            if (entryIdToEntryInfo.isEmpty()) {
                // The counterpart is rebuilt on every call and carries only entity, bill id and
                // entry id, with no price tables or quantity, so changes made to it are not kept
                // here.
                return Collections.singletonList(new ActualPriceEntryInfo(demandEntity, demandBillId, demandEntryId));
            }
            List<ActualPriceEntryInfo> cpInfos = new ArrayList<>(entryIdToEntryInfo.size());
            for (ActualPriceEntryInfo value : entryIdToEntryInfo.values()) {
                cpInfos.add(value);
            }
            return cpInfos;
        } else if (isDemand() && StringUtils.isNotBlank(supplierEntity)) {
            return Collections.singletonList(new ActualPriceEntryInfo(supplierEntity, supplierBillId, supplierEntryId));
        }
        return null;
    }

    /**
     * Bill ids default to 0, so this is true only after both the supplier and the demand bill ids
     * have been set to non-zero values.
     */
    public boolean isBothGen() {
        return this.supplierBillId != 0L && this.demandBillId != 0L;
    }

    /**
     * True when this entry's own side has no counterpart entity recorded, for example a sales-out
     * entry with a blank demand entity. An entry of any other bill entity always gives false.
     */
    public boolean isSingleGen() {
        if (this.isSupplier() && StringUtils.isBlank(this.demandEntity)) {
            return true;
        } else {
            if (this.isDemand() && StringUtils.isBlank(this.supplierEntity)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDemand() {
        return "im_purinbill".equals(this.billentity);
    }

    public boolean isSupplier() {
        return "im_saloutbill".equals(this.billentity);
    }

    public String getSrcEntity() {
        return this.srcEntity;
    }

    public String getGroupSeq() {
        return groupSeq;
    }

    public DynamicObject getSupPriceTable() {
        return supPriceTable;
    }

    public void setSupPriceTable(DynamicObject supPriceTable) {
        this.supPriceTable = supPriceTable;
    }

    public DynamicObject getDemPriceTable() {
        return demPriceTable;
    }

    public void setDemPriceTable(DynamicObject demPriceTable) {
        this.demPriceTable = demPriceTable;
    }

    /**
     * 同步价格表到对冲方
     */
    public void syncPriceTable(ActualPriceEntryInfo entryInfo) {
        // The supplier table is always overwritten, even with null. The demand table is copied
        // only if this entry has none yet, so a demand table set earlier is kept.
        this.supPriceTable = entryInfo.getSupPriceTable();
        if (this.demPriceTable == null) {
            this.demPriceTable = entryInfo.getDemPriceTable();
        }
    }

    /**
     * 设置对冲方
     */
    public void addMultiDemPriceTable(String settleBillEntity, long settlebillid, long demandentryid,
            DynamicObject priceTable) {
        // The counterpart uses the settle bill entity passed in, not demandEntity. Because it is
        // keyed by demand entry id, registering the same id again replaces the earlier table. Once
        // anything is registered, getCoupleInfos returns these instead of the single demand
        // fields.
        ActualPriceEntryInfo value = new ActualPriceEntryInfo(settleBillEntity, settlebillid, demandentryid);
        value.setDemPriceTable(priceTable);
        entryIdToEntryInfo.put(demandentryid, value);
    }

    public long getDemandEntryId() {
        return demandEntryId;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }
}
