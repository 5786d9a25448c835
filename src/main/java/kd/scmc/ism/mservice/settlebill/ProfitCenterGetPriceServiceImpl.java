/*
 * Builds and removes internal trade price tables for source bills and switches on profit-center
 * settlement. Both generation methods run a chain of settle actions from SettleActionFactory, all
 * sharing one request context and one service context. Only genPriceTable then reads back the
 * detail rows of "ism_settlepricedetail" for those bills. The delete methods remove detail rows
 * and, where no qualifying detail remains, the matching "ism_settleprice" header rows, all inside
 * a new transaction. Header rows are matched by "sourceid", which holds the same bill id as the
 * detail rows' "srcid".
 */
package kd.scmc.ism.mservice.settlebill;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.action.SettleActionFactory;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.mservice.api.ProfitCenterGetPriceService;

public class ProfitCenterGetPriceServiceImpl implements ProfitCenterGetPriceService {

    private static final Log log = LogFactory.getLog(ProfitCenterGetPriceServiceImpl.class);

    /**
     * Field names of the price detail entity, used both in filters and when reading row values.
     */
    private static final String SRC_ID = "srcid";
    private static final String SRC_ENTRY_ID = "srcentryid";
    private static final String PRICE_TYPE = "pricetype";


    @Override
    public Map<Long, Set<Long>> genPriceTable(String entityNumber,Set<Long> billIds) {
        log.info("生成内部交易价格表传入的参数为：单据标识为："+entityNumber+"，单据id为："+billIds);
        if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(billIds)) {
            return Collections.emptyMap();
        }
        // The actions run in list order, and each one gets the same two context objects, so
        // anything an earlier action stores there is visible to later ones.
        ISMRequestContext requestContext = ISMRequestContext.create(entityNumber,billIds);
        ISMServiceContext serviceContext = ISMServiceContext.build();
        List<AbstractSettleAction> settleActions = SettleActionFactory.buildProfitActions();
        for(AbstractSettleAction action : settleActions){
            action.setReqContext(requestContext);
            action.setServiceContext(serviceContext);
            action.action();
        }
        // Groups each source bill id with its source entry ids, so bills without detail rows are
        // absent from the map. For example, rows (10,1), (10,2) and (11,5) give {10=[1,2],
        // 11=[5]}.
        DynamicObject[] data = BusinessDataServiceHelper.load("ism_settlepricedetail",
                "srcid,srcentryid",new QFilter(SRC_ID, "in", billIds).toArray());
        Map<Long, Set<Long>> result = new HashMap<>(data.length);
        for (DynamicObject dynamicObject : data) {
            result.computeIfAbsent(dynamicObject.getLong(SRC_ID), k -> new HashSet<>())
                    .add(dynamicObject.getLong(SRC_ENTRY_ID));
        }
        return result;
    }

    @Override
    public void deletePriceTable(Set<Long> billIds) {
        log.info("删除接口传入的参数为："+billIds);
        if (CollectionUtils.isNotEmpty(billIds)) {
            // All queries and deletes below run in one transaction opened with TX.requiresNew.
            try (TXHandle tx = TX.requiresNew()) {
                // Bills that have any detail row of price type "0" are collected here so that
                // their header survives; only their type "1" details are deleted.
                DynamicObjectCollection cols = QueryServiceHelper.query("ism_settlepricedetail",
                        SRC_ID,
                        new QFilter(SRC_ID, "in", billIds)
                                .and(PRICE_TYPE, "=", "0")
                                .toArray());
                Set<Long> notDelIds = new HashSet<>(billIds.size());
                cols.forEach(col -> notDelIds.add(col.getLong(SRC_ID)));
                DeleteServiceHelper.delete("ism_settlepricedetail",
                        new QFilter(SRC_ID, "in", billIds)
                                .and(PRICE_TYPE, "=", "1")
                                .toArray());
                // This changes the caller's own set, leaving only bills without type "0" rows. For
                // example, with billIds {1,2} where bill 1 has a type "0" row, only bill 2's
                // header is deleted.
                billIds.removeAll(notDelIds);
                if(!billIds.isEmpty()){
                    DeleteServiceHelper.delete("ism_settleprice",
                            new QFilter("sourceid", "in", billIds).toArray());
                }
            }
        }
    }

    @Override
    public void deletePriceTableBySrcEntryId(Map<Long, Set<Long>> params) {
        log.info("删除接口传入的参数为："+params);
        if (params == null || params.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            QFilter filter = new QFilter(SRC_ID, "in", params.keySet())
                    .and(PRICE_TYPE, "=", "1");
            DynamicObjectCollection cols = QueryServiceHelper.query("ism_settlepricedetail",
                    SRC_ID + "," + SRC_ENTRY_ID,
                    filter.toArray());
            // Records, for each requested bill, the type "1" entry ids currently stored.
            Map<Long, Set<Long>> id2EntryId = new HashMap<>();
            cols.forEach(col -> id2EntryId
                    .computeIfAbsent(col.getLong(SRC_ID), k -> new HashSet<>())
                    .add(col.getLong(SRC_ENTRY_ID)));
            Set<Long> delHead = new HashSet<>(params.size());
            for(Map.Entry<Long, Set<Long>> entry : id2EntryId.entrySet()){
                Long billId = entry.getKey();
                Set<Long> entryIds = entry.getValue();
                // Removes the entries requested for deletion. Every key here came from params, so
                // the lookup finds a set. If nothing remains, the whole header goes. For example,
                // stored {1,2} with request {1,2} deletes the header, while a request of {1} keeps
                // it. Type "0" rows are not counted.
                entryIds.removeAll(params.get(billId));
                if(entryIds.isEmpty()){
                    delHead.add(billId);
                }
            }
            //删除头
            if(!delHead.isEmpty()){
                DeleteServiceHelper.delete("ism_settleprice",
                        new QFilter("sourceid", "in", delHead).toArray());
            }
            // The detail delete reuses the type "1" filter, narrowed to the union of the requested
            // entry ids across all bills.
            Set<Long> entryIds = new HashSet<>();
            params.values().forEach(entryIds::addAll);
            filter.and(SRC_ENTRY_ID, "in", entryIds);
            DeleteServiceHelper.delete("ism_settlepricedetail", filter.toArray());
        }
    }

    @Override
    public void enableProfitSettle() {
        // Looks up every stored row for the "ism_profit_settle" key.
        DynamicObjectCollection params = QueryServiceHelper.query("im_invdbparam", "id,key,value",
                new QFilter("key", "=", "ism_profit_settle").toArray());
        // If rows exist but none of them holds "true", all rows with that key are set to "true"
        // through direct SQL on the "scm" route. If no row exists, a new one is saved instead.
        if (params != null && !params.isEmpty()) {
            boolean isOn = false;
            for (DynamicObject param : params) {
                String value = param.getString("value");
                if ("true".equals(value)) {
                    isOn = true;
                    break;
                }
            }
            if (!isOn) {
                String upsql = "UPDATE t_im_invdbparam SET fvalue = 'true' WHERE fkey = ?";
                try (TXHandle tx = TX.requiresNew()) {
                    DB.execute(new DBRoute("scm"), upsql, new Object[] { "ism_profit_settle" });
                }
            }
        } else {
            DynamicObject nparam = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
            nparam.set("key", "ism_profit_settle");
            nparam.set("value", "true");
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[] { nparam });
            }
        }
    }

    @Override
    public Map<Long, Set<Long>> genPriceTableByNoLogistBill(String entityNumber, Set<Long> billIds) {
        log.info("生成非物流单的内部交易价格表传入的参数为：单据标识为："+entityNumber+"，单据id为："+billIds);
        if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(billIds)) {
            return Collections.emptyMap();
        }
        ISMRequestContext requestContext = ISMRequestContext.create(entityNumber, billIds);
        ISMServiceContext serviceContext = ISMServiceContext.build();
        // Uses the same action-chain pattern as genPriceTable, but with the non-logistics action
        // list. No detail rows are read back, so the returned map is always empty.
        List<AbstractSettleAction> settleActions = SettleActionFactory.buildNoLogistProfitActions();
        for(AbstractSettleAction action : settleActions){
            action.setReqContext(requestContext);
            action.setServiceContext(serviceContext);
            action.action();
        }
        return Collections.emptyMap();
    }

}
