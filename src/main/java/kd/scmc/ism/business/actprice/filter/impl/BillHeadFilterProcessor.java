/*
 * Keeps only the bills that one query on the given entity returns as virtual, in status C, with an
 * inventory scheme whose isforwardamount is true. Each kept bill gets its bill number filled in.
 * Every other bill is removed from the map and reported in a single whole-bill failure.
 */
package kd.scmc.ism.business.actprice.filter.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.actprice.filter.AbstractActualPriceProcessor;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.lang.ModelLang;

public class BillHeadFilterProcessor extends AbstractActualPriceProcessor {

    @Override
    public void process(String entity, Map<Long, ActualPriceBillInfo> billInfos) {
        // The id condition uses the map keys, so only bills already in the map are queried.
        QFilter filter = new QFilter("id", "in", billInfos.keySet()).and("isvirtualbill", "=", true)
                .and("billstatus", "=", "C").and("invscheme.isforwardamount", "=", true);
        DynamicObjectCollection queryids = QueryServiceHelper.query(entity, "id,billno", filter.toArray());
        Map<Long, String> queryedIds = new HashMap<Long, String>(queryids.size());
        for (DynamicObject objInfo : queryids) {
            queryedIds.put(objInfo.getLong("id"), objInfo.getString("billno"));
        }
        Set<Long> failIds = new HashSet<Long>();
        Iterator<Map.Entry<Long, ActualPriceBillInfo>> iterator = billInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ActualPriceBillInfo> mapInfo = iterator.next();
            Long billId = mapInfo.getKey();
            // Null means the query did not return this id, either because a condition failed or
            // because no such bill exists.
            String billno = queryedIds.get(billId);
            if (billno == null) {
                iterator.remove();
                failIds.add(billId);
            } else {
                // The bill number is taken only from this query, so later processors rely on this
                // one having run first.
                mapInfo.getValue().setBillNo(billno);
            }
        }
        // All failed ids go into one whole-bill failure call, which is skipped when every bill
        // passed.
        if (!failIds.isEmpty()) {
            getResult().addWholeBillFailReson(ModelLang.billMustBeAuditAndOnCal(), entity, failIds);
        }
    }

}
