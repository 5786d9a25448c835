/*
 * Loads the entry rows of the given bills and fills each entry's source bill, base quantity,
 * warehouse and inventory type. For a bill that is not whole, only the entries it already lists
 * are kept. An entry with no source bill id or entry id is reported and removed. After all rows
 * are read, the warehouse and inventory-type ids met are checked against their base tables, and
 * dofilter drops every entry whose warehouse or type is flagged. The two id-set fields carry that
 * result from process to isEntryFilter, so isEntryFilter filters nothing until process has set
 * them.
 */
package kd.scmc.ism.business.actprice.filter.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.actprice.filter.IAcpEntryFilter;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;

public class FillEntryAndFilterProcessor extends AbstractFilterProcessor implements IAcpEntryFilter {

    /**
     * Starts empty and is replaced on each process call by ids from bd_invtype whose
     * isforwardamount is false.
     */
    private Set<Long> filterInvTypeIds = Collections.emptySet();

    /**
     * Starts empty and is replaced on each process call by ids from bd_warehouse whose
     * isstockaccout is false.
     */
    private Set<Long> filterWarehouseIds = Collections.emptySet();

    @Override
    public void process(String entity, Map<Long, ActualPriceBillInfo> billInfos) {
        Set<Long> warehouseIds = new HashSet<>();
        Set<Long> invTypeIds = new HashSet<>();
        Map<Long, Set<Long>> filterEntryIds = new HashMap<>();
        // Each partial bill's requested entry ids are captured before any rows are read. A whole
        // bill gets no set, so every one of its rows is used.
        for (ActualPriceBillInfo billInfo : billInfos.values()) {
            if (!billInfo.isWholeBill()) {
                CommonUtils.mapGetSetValue(filterEntryIds, billInfo.getBillId()).addAll(billInfo.getEntries().keySet());
            }
        }
        QFilter[] filter = new QFilter("id", "in", billInfos.keySet()).toArray();
        // The DataSet is opened in try-with-resources so it is closed even if a row throws. It
        // yields one row per bill entry.
        try (DataSet queryResults = QueryServiceHelper.queryDataSet("", entity,
                "id, billentry.id, billentry.warehouse, billentry.invtype, billentry.baseqty,"
                        + " billentry.srcbillentity, billentry.srcbillid, billentry.srcbillentryid",
                filter, "")) {
            for (Row row : queryResults) {
                Long billId = row.getLong("id");
                Long entryId = row.getLong("billentry.id");
                ActualPriceBillInfo billInfo = billInfos.get(billId);
                Set<Long> entryIds = filterEntryIds.get(billId);
                // Example: partial bill 10 listing entries {1,2} returns a row for entry 3; entry
                // 3 is removed from the bill if present, and the row is skipped.
                if (entryIds != null) {
                    if (!entryIds.contains(entryId)) {
                        billInfo.getEntries().remove(entryId);
                        continue;
                    }
                }
                String srcEntity = row.getString("billentry.srcbillentity");
                Long srcId = row.getLong("billentry.srcbillid");
                Long srcEntryId = row.getLong("billentry.srcbillentryid");
                // A zero source bill id or source entry id counts as missing source info; the
                // source entity is not checked.
                if (srcEntryId == 0 || srcId == 0) {
                    billInfo.getEntries().remove(entryId);
                    getResult().addEntryFailReson(ModelLang.billEntrySrcInfoIsEmpty(), entity, billId, entryId);
                    continue;
                }
                // The entry is obtained through addEntry, so it is filled for whole bills even if
                // the bill had no entry for this id before.
                ActualPriceEntryInfo entryInfo = billInfo.addEntry(entryId);
                entryInfo.setSrcInfo(srcEntity, srcId, srcEntryId);
                entryInfo.setBaseQty(row.getBigDecimal("billentry.baseqty"));
                long warehouseId = row.getLong("billentry.warehouse");
                long invTypeId = row.getLong("billentry.invtype");
                entryInfo.setWarehouseAndInvType(warehouseId, invTypeId);
                warehouseIds.add(warehouseId);
                invTypeIds.add(invTypeId);
            }
        }
        // Both lookups run once, after all rows are read, so each sends one query covering every
        // id collected.
        this.filterWarehouseIds = filterWarehouse(warehouseIds);
        this.filterInvTypeIds = filterInvType(invTypeIds);
        // This object is passed as the filter, so isEntryFilter below decides against the two sets
        // just assigned.
        dofilter(billInfos, this);
    }

    @Override
    public boolean isEntryFilter(ActualPriceEntryInfo entryInfo) {
        // The warehouse is checked first, so an entry that fails both checks is reported only with
        // the warehouse reason.
        if (this.filterWarehouseIds.contains(entryInfo.getWarehouseId())) {
            getResult().addEntryFailReson(ModelLang.warehouseCalIsFalse(), entryInfo);
            return true;
        }
        if (this.filterInvTypeIds.contains(entryInfo.getInvTypeId())) {
            getResult().addEntryFailReson(ModelLang.invTypeCalIsFalse(), entryInfo);
            return true;
        }
        return false;
    }

    /**
     * Returns those of the given warehouse ids whose isstockaccout is false; these are the ids to
     * be filtered out.
     */
    private Set<Long> filterWarehouse(Set<Long> warehouseIds) {
        QFilter[] filter = new QFilter("id", "in", warehouseIds).and("isstockaccout", "=", false).toArray();
        DynamicObjectCollection queried = QueryServiceHelper.query("bd_warehouse", "id", filter);
        Set<Long> filterWarehouseIds = new HashSet<>();
        for (DynamicObject row : queried) {
            long warehouseId = row.getLong("id");
            filterWarehouseIds.add(warehouseId);
        }
        return filterWarehouseIds;
    }

    /**
     * Returns those of the given inventory-type ids whose isforwardamount is false; these are the
     * ids to be filtered out.
     */
    private Set<Long> filterInvType(Set<Long> invTypeIds) {
        QFilter[] filter = new QFilter("id", "in", invTypeIds).and("isforwardamount", "=", false).toArray();
        DynamicObjectCollection queried = QueryServiceHelper.query("bd_invtype", "id", filter);
        Set<Long> filterInvTypeIds = new HashSet<>();
        for (DynamicObject row : queried) {
            long invTypeId = row.getLong("id");
            filterInvTypeIds.add(invTypeId);
        }
        return filterInvTypeIds;
    }
}
