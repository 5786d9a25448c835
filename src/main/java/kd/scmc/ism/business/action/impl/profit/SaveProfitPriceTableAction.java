/*
 * Saves the settlement price tables held in the request context. For each table it builds one head
 * object and its detail objects. Then, in a new transaction, it deletes existing heads for the
 * same source ids and their detail rows of price type 1, and saves the new ones. The action is
 * skipped when there are no price tables.
 */
package kd.scmc.ism.business.action.impl.profit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ism.common.model.pricetable.SettlePriceTable;

public class SaveProfitPriceTableAction extends AbstractProfitSettleAction {

    @Override
    protected boolean isSkipAction() {
        // Skips when the context holds no price tables, so doAction never runs with an empty map.
        return super.isSkipAction() || getReqContext().getPriceTables().isEmpty();
    }

    @Override
    protected void doAction() {
        // Collects each table's source bill id; duplicates collapse, so the delete filters name
        // each id once.
        Set<Long> allSrcIds = new HashSet<>(16);
        List<DynamicObject> headObjs = new ArrayList<>(16);
        List<DynamicObject> detailObjs = new ArrayList<>(16);
        Map<Long, SettlePriceTable> priceTables = getReqContext().getPriceTables();
        for (SettlePriceTable settlePriceTable : priceTables.values()) {
            long srcBillId = settlePriceTable.getSrcBillId();
            allSrcIds.add(srcBillId);
            headObjs.add(settlePriceTable.createMainDynamicObject());
            detailObjs.addAll(settlePriceTable.createDetailDynamicObjects());
        }

        //保存数据
        if (priceTables != null && priceTables.size() > 0) {
            // requiresNew gives the two deletes and two saves a transaction of their own, so a
            // failure here rolls back all four steps together.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    //先删除
                    DeleteServiceHelper.delete("ism_settleprice",
                            new QFilter("sourceid", "in", allSrcIds).toArray());
                    //再新增结算价格表主体
                    SaveServiceHelper.save(headObjs.toArray(new DynamicObject[headObjs.size()]));
                    // Only detail rows with price type 1 are removed, so rows of other price types
                    // for the same source ids stay.
                    DeleteServiceHelper.delete("ism_settlepricedetail",
                            new QFilter("srcid", "in", allSrcIds)
                                    .and("pricetype", "=", "1").toArray());
                    //最后新增分录
                    SaveServiceHelper.save(detailObjs.toArray(new DynamicObject[detailObjs.size()]));
                } catch (Throwable e) {
                    // Rollback is marked before rethrowing, so none of the deletes or saves is
                    // committed.
                    tx.markRollback();
                    throw e;
                }
            }
        }

    }

}
