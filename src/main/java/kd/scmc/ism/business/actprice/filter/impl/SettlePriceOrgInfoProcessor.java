/*
 * Attaches settle price detail rows to entries and then removes each entry that isAcpPricing
 * reports as false. Only rows with pricetype 0 and settlepricesrc acp are read, found through the
 * entries' source bill ids. Rows are matched to entries by demand entry id for purchase inbound
 * bills and by supplier entry id for sales outbound bills. A matched entry also gets the supplier
 * and demand bill info and the group info from its row. Filtering runs only after every row has
 * been applied.
 */
package kd.scmc.ism.business.actprice.filter.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.actprice.filter.IAcpEntryFilter;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;
import kd.scmc.ism.lang.ModelLang;

public class SettlePriceOrgInfoProcessor extends AbstractFilterProcessor implements IAcpEntryFilter {

    /**
     * Public so that SingleGenInfoProcessor reads the same columns from ism_settlepricedetail.
     */
    public static final String PRICE_TABLE_SELECT_FIELD = "id, srcid, supplierentryid, demandentryid, supplybillid, "
            + "demandbillid, supplytype, demandtype,supply, demand, "
            + "groupnumber, groupseq, addnratio, addnfixedprice";

    @Override
    public void process(String entity, Map<Long, ActualPriceBillInfo> billInfos) {
        // The entries of all bills go into one map keyed by entry id; if the same entry id
        // appeared in two bills, only the last one put would receive price rows.
        Map<Long, ActualPriceEntryInfo> entryInfoMap = new HashMap<>(16);
        Set<Long> srcBillIds = new HashSet<>(16);
        for (ActualPriceBillInfo acpBillInfo : billInfos.values()) {
            Map<Long, ActualPriceEntryInfo> entries = acpBillInfo.getEntries();
            entryInfoMap.putAll(entries);
            for (ActualPriceEntryInfo entryInfo : entries.values()) {
                srcBillIds.add(entryInfo.getSrcBillId());
            }
        }
        // One query covers the source bill ids of every entry.
        DynamicObjectCollection priceTables = QueryServiceHelper.query("ism_settlepricedetail",
                PRICE_TABLE_SELECT_FIELD,
                new QFilter("srcid", "in", srcBillIds).and("pricetype", "=", "0")
                        .and("settlepricesrc", "=", "acp").toArray());
        for (DynamicObject priceTable : priceTables) {
            long supplierEntryId = priceTable.getLong("supplierentryid");
            long demandEntryId = priceTable.getLong("demandentryid");
            long supplierBillId = priceTable.getLong("supplybillid");
            long demandBillId = priceTable.getLong("demandbillid");
            String supplierEntity = priceTable.getString("supplytype");
            String demandEntity = priceTable.getString("demandtype");
            // A row with neither entry id can match no entry.
            if (supplierEntryId == 0 && demandEntryId == 0) {
                continue;
            }
            ActualPriceEntryInfo entryInfo = null;
            // For a purchase inbound bill the entry is the demand side, so it is matched on
            // demandentryid; the supplier table is also set when the row has a supplier entry. The
            // sales outbound branch is the mirror image.
            if ("im_purinbill".equals(entity)) {
                entryInfo = entryInfoMap.get(demandEntryId);
                if (entryInfo != null) {
                    entryInfo.setDemPriceTable(priceTable);
                    if (supplierEntryId != 0) {
                        entryInfo.setSupPriceTable(priceTable);
                    }
                }
            } else if ("im_saloutbill".equals(entity)) {
                entryInfo = entryInfoMap.get(supplierEntryId);
                if (entryInfo != null) {
                    entryInfo.setSupPriceTable(priceTable);
                    if (demandEntryId != 0) {
                        entryInfo.setDemPriceTable(priceTable);
                    }
                }
            }
            // For any entity other than these two, entryInfo stays null, so no row is attached to
            // any entry.
            if (entryInfo != null) {
                entryInfo.setSupDemBillInfo(supplierEntity, supplierBillId, supplierEntryId, demandEntity, demandBillId,
                        demandEntryId);
                String groupNumber = priceTable.getString("groupnumber");
                String groupSeq = priceTable.getString("groupseq");
                long supplierId = priceTable.getLong("supply");
                long demandId = priceTable.getLong("demand");
                // If several rows match one entry, the values from the row read last remain.
                entryInfo.setGroupInfo(supplierId, demandId, groupNumber, groupSeq);
            }
        }
        // Entries are filtered only after all rows have been applied, so the pricing check sees
        // the finished price tables.
        dofilter(billInfos, this);

    }

    @Override
    public boolean isEntryFilter(ActualPriceEntryInfo entryInfo) {
        // The entry is reported with entryPricingIsnotACP and then removed by dofilter.
        if (!entryInfo.isAcpPricing()) {
            getResult().addEntryFailReson(ModelLang.entryPricingIsnotACP(), entryInfo);
            return true;
        }
        return false;
    }

}
