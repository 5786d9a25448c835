/*
 * Splits price-calculation request rows into source bills and into supply or demand settlement
 * bills, then looks up the source bills behind those settlement bills in the settlement log. build
 * runs handleParams once before returning, so every getter and contains check reads sets that are
 * already filled.
 */
package kd.scmc.ism.common.model.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettlePriceCalParamParser {

    private final List<Map<String, Object>> params;

    private Set<Long> srcIds = new HashSet<>(16);

    private Set<Long> srcEntryIds = new HashSet<>(16);

    /**
     * Filled only from ism_settlelog sourceid values, and only when at least one type "1" or "2"
     * row was passed.
     */
    private Set<Long> supAndDemSrcIds = new HashSet<>(16);

    private Set<Long> supAndDemIds = new HashSet<>(16);

    private Set<Long> supEntryIds = new HashSet<>(16);

    private Set<Long> demEntryIds = new HashSet<>(16);

    private SettlePriceCalParamParser(List<Map<String, Object>> params) {
        this.params = params;
    }

    public static SettlePriceCalParamParser build(List<Map<String, Object>> params) {
        SettlePriceCalParamParser parser = new SettlePriceCalParamParser(params);
        parser.handleParams();
        return parser;
    }

    private void handleParams() {
        // 按类型区分源单、提供方和需方
        for (Map<String, Object> param : this.params) {
            Object type = param.get("type");
            // bid and eid are cast to Long. type is compared to the strings "0", "1" and "2", so
            // any other value, such as the Integer 1, skips the row.
            Long billId = (Long) param.get("bid");
            Long entryId = (Long) param.get("eid");
            if ("0".equals(type)) {
                srcIds.add(billId);
                srcEntryIds.add(entryId);
            } else if ("1".equals(type)) {
                // Supply and demand rows share one bill-id set but keep their entry ids apart,
                // which is what lets isSupContain and isDemContain tell the two sides apart.
                supAndDemIds.add(billId);
                supEntryIds.add(entryId);
            } else if ("2".equals(type)) {
                supAndDemIds.add(billId);
                demEntryIds.add(entryId);
            }
        }
        // The query is skipped when there are no settlement bills. try-with-resources closes the
        // DataSet once iteration ends.
        if (!supAndDemIds.isEmpty()) {
            // 通过结算记录获取反向的源单信息
            try (
                    DataSet ds = QueryServiceHelper.queryDataSet(
                            "querySupDemSrcInfo",
                            "ism_settlelog",
                            "sourceid, entryentity.settlebillid",
                            new QFilter("entryentity.settlebillid", "in", supAndDemIds).toArray(),
                            null
                    )
            ) {
                for (Row row : ds) {
                    supAndDemSrcIds.add(row.getLong("sourceid"));
                }
            }
        }
    }

    public Set<Long> getSrcIds() {
        return srcIds;
    }

    public Set<Long> getSrcEntryIds() {
        return srcEntryIds;
    }

    public Set<Long> getSupAndDemSrcIds() {
        return supAndDemSrcIds;
    }

    public boolean isDemContain(long entryId) {
        return demEntryIds.contains(entryId);
    }

    public boolean isSupContain(long entry) {
        return supEntryIds.contains(entry);
    }

}
