/*
 * For entries marked as single-generated, checks that the source is a transfer in or transfer out
 * bill and that a group number is present, and reports and removes any entry that fails. It then
 * finds the counterpart bill's data in three steps. Entries are grouped under
 * groupNum_supplierId_demandId. Settle logs of the opposite bill type are indexed under
 * groupnumber_supsettleorg_oppositeorg and then by settle bill id. Price rows are indexed by
 * counterpart bill id and group seq. Each entry whose key, log and group seq all match gets the
 * counterpart bill and its price table. Entries that find no match stay as they are, and bills
 * emptied here are not removed from the map.
 */
package kd.scmc.ism.business.actprice.filter.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.ism.business.actprice.filter.AbstractActualPriceProcessor;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;

public class SingleGenInfoProcessor extends AbstractActualPriceProcessor {

    /**
     * The aliases flatten the entryentity fields, so each row is read with the short names used
     * below.
     */
    private static final String SETTLE_LOG_SELECT_FIELDS = "id, sourceid, sourcetype,"
            + "entryentity.settlebilltype as settlebilltype,"
            + "entryentity.settlebillid as settlebillid,"
            + "entryentity.supsettleorg as supsettleorg,"
            + "entryentity.oppositeorg as oppositeorg,"
            + "entryentity.groupnumber as groupnumber,"
            + "entryentity.settlepath as settlepath,"
            + "entryentity.relationtype as relationtype";

    @Override
    public void process(String entity, Map<Long, ActualPriceBillInfo> billInfos) {
        Set<String> groupNumInfos = new HashSet<>(16);
        Map<String, List<ActualPriceEntryInfo>> singleInfos = new HashMap<>(16);
        Iterator<Map.Entry<Long, ActualPriceBillInfo>> iterator = billInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ActualPriceBillInfo> next = iterator.next();
            ActualPriceBillInfo billInfo = next.getValue();
            Map<Long, ActualPriceEntryInfo> entries = billInfo.getEntries();
            Iterator<Map.Entry<Long, ActualPriceEntryInfo>> entryIterator = entries.entrySet().iterator();
            while (entryIterator.hasNext()) {
                ActualPriceEntryInfo value = entryIterator.next().getValue();
                String groupNum = value.getGroupNum();
                // Only single-generated entries are checked; every other entry passes through
                // unchanged.
                if (value.isSingleGen()) {
                    String srcEntity = value.getSrcEntity();
                    // Any other source entity is reported with singleBillOnlySupportTrans and
                    // removed.
                    if (!"im_transinbill".equals(srcEntity) && !"im_transoutbill".equals(srcEntity)) {
                        getResult().addEntryFailReson(ModelLang.singleBillOnlySupportTrans(), value);
                        entryIterator.remove();
                        continue;
                    }
                    // An empty group number cannot form a key, so the entry is reported and
                    // removed.
                    if (StringUtils.isEmpty(groupNum)) {
                        getResult().addEntryFailReson(ModelLang.singleBillGroupSeqIsEmpty(), value);
                        entryIterator.remove();
                        continue;
                    }
                    groupNumInfos.add(groupNum);
                    // Example: group G1, supplier 5, demand 7 give the key G1_5_7. It must have
                    // the same form as buildSettleLogKey, which uses supsettleorg and oppositeorg
                    // in those positions.
                    String key = groupNum + '_' + value.getSupplierId() + '_' + value.getDemandId();
                    CommonUtils.mapGetListValue(singleInfos, key).add(value);
                }
            }
        }
        // With no single-generated entries left, no query is run.
        if (groupNumInfos.isEmpty()) {
            return;
        }
        String settleBillType = null;
        String relationgType = null;
        // Sales outbound pairs with purchase inbound logs whose relation is demand; purchase
        // inbound pairs with sales outbound logs whose relation is supplier. Any other entity
        // stops here, after validation.
        if ("im_saloutbill".equals(entity)) {
            settleBillType = "im_purinbill";
            relationgType = "demand";
        } else if ("im_purinbill".equals(entity)) {
            settleBillType = "im_saloutbill";
            relationgType = "supplier";
        } else {
            return;
        }
        // Only logs in createstatus E or A are read.
        DynamicObjectCollection coupleSettleLogs = QueryServiceHelper.query("ism_settlelog", SETTLE_LOG_SELECT_FIELDS,
                new QFilter(SettleLogConsts.getSettleLogInfo("groupnumber"), "in", groupNumInfos)
                        .and(SettleLogConsts.getSettleLogInfo("relationtype"), "=", relationgType)
                        .and(SettleLogConsts.getSettleLogInfo("settlebilltype"), "=", settleBillType)
                        .and("createstatus", "in", new String[] {"E", "A"}).toArray());

        if (coupleSettleLogs.isEmpty()) {
            return;
        }

        Set<Long> cpSrcIds = new HashSet<>(16);

        Map<String, Map<Long, DynamicObject>> keyToEntires = new HashMap<>(16);

        // Logs are grouped by key and then by settle bill id, so two logs with the same key and
        // settle bill keep only the later one.
        for (DynamicObject coupleSettleLog : coupleSettleLogs) {
            String key = buildSettleLogKey(coupleSettleLog);
            long settlebillid = coupleSettleLog.getLong("settlebillid");
            CommonUtils.mapGetMapValue(keyToEntires, key).put(settlebillid, coupleSettleLog);
            cpSrcIds.add(coupleSettleLog.getLong("sourceid"));
        }

        // Price rows are read for the logs' source ids with the same pricetype and settlepricesrc
        // conditions used in SettlePriceOrgInfoProcessor.
        DynamicObjectCollection priceTables = QueryServiceHelper.query("ism_settlepricedetail",
                SettlePriceOrgInfoProcessor.PRICE_TABLE_SELECT_FIELD,
                new QFilter("srcid", "in", cpSrcIds).and("pricetype", "=", "0")
                        .and("settlepricesrc", "=", "acp").toArray());

        Map<Long, Map<String, DynamicObject>> vBillToObj = new HashMap<>(16);
        // Rows are indexed by the counterpart bill: demandbillid for sales outbound, supplybillid
        // for purchase inbound. A repeated group seq for the same bill keeps the last row.
        for (DynamicObject priceTable : priceTables) {
            String groupseq = priceTable.getString("groupseq");
            if ("im_saloutbill".equals(entity)) {
                long demandBillid = priceTable.getLong("demandbillid");
                CommonUtils.mapGetMapValue(vBillToObj, demandBillid).put(groupseq, priceTable);
            } else if ("im_purinbill".equals(entity)) {
                long supplierBillid = priceTable.getLong("supplybillid");
                CommonUtils.mapGetMapValue(vBillToObj, supplierBillid).put(groupseq, priceTable);
            }
        }

        for (Map.Entry<String, List<ActualPriceEntryInfo>> mapEntry : singleInfos.entrySet()) {
            // A key with no matching log leaves its entries unchanged.
            Map<Long, DynamicObject> coupleSettleLogMap = keyToEntires.get(mapEntry.getKey());
            if (coupleSettleLogMap == null) {
                continue;
            }
            for (DynamicObject coupleSettleLog : coupleSettleLogMap.values()) {
                long settlebillid = coupleSettleLog.getLong("settlebillid");
                Map<String, DynamicObject> objectMap = vBillToObj.get(settlebillid);
                if (objectMap == null) {
                    continue;
                }
                String settleBillEntity = coupleSettleLog.getString("settlebilltype");
                String relationtype = coupleSettleLog.getString("relationtype");
                List<ActualPriceEntryInfo> values = mapEntry.getValue();
                for (ActualPriceEntryInfo value : values) {
                    // The entry's own group seq picks the row within the counterpart bill.
                    DynamicObject priceTable = objectMap.get(value.getGroupSeq());
                    if (priceTable == null) {
                        continue;
                    }
                    // A demand entry takes the supplier side from the row, and a supplier entry
                    // takes the demand side; a relation type that does not fit the entry's role
                    // changes nothing.
                    if (value.isDemand() && "supplier".equals(relationtype)) {
                        value.setSupBillInfo(settleBillEntity, settlebillid, priceTable.getLong("supplierentryid"));
                        value.setSupPriceTable(priceTable);
                    } else if (value.isSupplier() && "demand".equals(relationtype)) {
                        long demandentryid = priceTable.getLong("demandentryid");
                        value.setDemBillInfo(settleBillEntity, settlebillid, demandentryid);
                        value.setDemPriceTable(priceTable);
                        // addMultiDemPriceTable is called for every matching demand bill, while
                        // the two set calls run again on each match.
                        value.addMultiDemPriceTable(settleBillEntity, settlebillid, demandentryid, priceTable);
                    }
                }
            }
        }
    }

    /**
     * Builds groupnumber_supsettleorg_oppositeorg, for example G1_5_7, which must have the same
     * form as the key built in process.
     */
    private String buildSettleLogKey(DynamicObject coupleSettleLog) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(coupleSettleLog.getString("groupnumber")).append('_')
                .append(coupleSettleLog.getLong("supsettleorg")).append('_')
                .append(coupleSettleLog.getLong("oppositeorg"));
        return keyBuilder.toString();
    }

}
