/*
 * Rewrites price-calculation parameters from the current bills to their direct upstream bills, and
 * maps the results back. getConvertParams first calls buildMapping. That method maps each bill to
 * its first direct upstream bill through BOTP links, then pairs entry rows of both bills using
 * field keys from SettleBillMapCfg. Parameters with both a bill and an entry mapping are copied
 * with the upstream bid and eid. convertResult reads the same entry mapping to re-key results by
 * current entry id, so it must follow getConvertParams on the same instance.
 */
package kd.scmc.ism.common.model.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.helper.BotpLinkHelper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

public class SettlePriceCalParamUpParser {

    public static final Log log = LogFactory.getLog(SettlePriceCalParamUpParser.class);

    private List<Map<String, Object>> params;

    /**
     * Current bill id to its first direct upstream bill id.
     */
    private Map<Long, Long> idToSrcIdMapping = new HashMap<>(16);

    /**
     * Current entry id to matched upstream entry id. Both maps are only ever added to, so a second
     * getConvertParams call queries again and merges into them.
     */
    private Map<Long, Long> eidToSrcEidMapping = new HashMap<>(16);

    public SettlePriceCalParamUpParser(List<Map<String, Object>> params) {
        this.params = params;
    }

    public List<Map<String, Object>> getConvertParams() {
        buildMapping();
        // If either mapping is empty, the whole request returns an empty list, even when some
        // bills did map.
        if (idToSrcIdMapping.isEmpty() || eidToSrcEidMapping.isEmpty()) {
            log.info("单据没有关联信息");
            return Collections.emptyList();
        }
        List<Map<String, Object>>  convertResult = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            String entity = (String) param.get("entity");
            Long billId = (Long) param.get("bid");
            Long entryId = (Long) param.get("eid");
            if (entity == null || billId == null || entryId == null) {
                continue;
            }
            Long srcBillId = idToSrcIdMapping.get(billId);
            Long srcEntryId = eidToSrcEidMapping.get(entryId);
            // A row is kept only if both its bid and its eid map. The entry is looked up by eid
            // alone, independent of the bill.
            if (srcBillId != null && srcEntryId != null) {
                // The copy keeps every other key, such as entity, and leaves the caller's map
                // untouched.
                Map<String, Object> convertParam = new HashMap<>(param);
                convertParam.put("bid", srcBillId);
                convertParam.put("eid", srcEntryId);
                convertResult.add(convertParam);
            }
        }
        return convertResult;
    }

    private void buildMapping() {
        // 将参数中的实体和单据id整理
        Map<String, Set<Long>> billInfoIds = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            String entity = (String) param.get("entity");
            Long billId = (Long) param.get("bid");
            Long entryId = (Long) param.get("eid");
            if (entity != null && billId != null && entryId != null) {
                // 添加到对应的实体集合中
                CommonUtils.mapGetSetValue(billInfoIds, entity).add(billId);
            }
        }

        // Returning here leaves both mappings empty, so getConvertParams then returns an empty
        // list.
        if (billInfoIds.isEmpty()) {
            log.error("请求参数错误，单据实体、单据id、分录id不能为空。");
            return;
        }

        // 查询单据映射配置
        SettleBillMapCfg billMapCfg = SettleBillMapCfg.build(billInfoIds.keySet());

        // 逐一查找单据实体的关联关系
        for (Map.Entry<String, Set<Long>> stringSetEntry : billInfoIds.entrySet()) {
            String entity = stringSetEntry.getKey();
            Set<Long> billIdSet = stringSetEntry.getValue();
            // 本层单据id到上游单据id的映射
            Map<Long, Long> idToSrcId = new HashMap<>();
            // 获取直接上游单据关系
            Map<Long, List<BFRowId>> drictLinkUpNodes = BotpLinkHelper.findDrictLinkUpNodes(entity, billIdSet, entity);
            // key是当前单据id，取第一个上游节点的单据id作为源单id
            for (Map.Entry<Long, List<BFRowId>> entry : drictLinkUpNodes.entrySet()) {
                // Only the first upstream node is used; any further upstream bills of the same row
                // are ignored.
                Long billId = entry.getKey();
                List<BFRowId> value = entry.getValue();
                if (value != null && !value.isEmpty()) {
                    Long bfRowId = value.get(0).getBillId();
                    idToSrcId.put(billId, bfRowId);
                }
            }
            // Bills without an upstream link get no mappings. Bill mappings are added after the
            // entry step, even when that step maps no entries.
            if (!idToSrcId.isEmpty()) {
                buildEntryMapping(billMapCfg, entity, idToSrcId);
                idToSrcIdMapping.putAll(idToSrcId);
            }
        }
    }

    private void buildEntryMapping(SettleBillMapCfg billMapCfg, String entity, Map<Long, Long> idToSrcId) {
        // 构造查询字段，ID
        List<String> selectFields = new ArrayList<>(16);
        selectFields.add("id");
        // 分录id
        String entryKey = billMapCfg.getFieldKey(entity, "billentry");
        String entryIdKey = null;
        String seqKey = null;
        String srcEntryIdKey = billMapCfg.getFieldKey(entity, "srcbillentryid");
        // Both the entry key and the source-entry-id field are needed. Otherwise no entries of
        // this entity are mapped.
        if (entryKey != null && srcEntryIdKey != null) {
            entryIdKey = entryKey + ".id";
            selectFields.add(entryIdKey);
            seqKey = entryKey + ".seq";
            selectFields.add(seqKey);
            // With entry key E and field S, the query selects E.id, E.seq and E.S, one row per
            // entry.
            srcEntryIdKey = entryKey + "." + srcEntryIdKey;
            selectFields.add(srcEntryIdKey);
        } else {
            return;
        }
        // 查询单据
        Set<Long> srcIds = new HashSet<>(idToSrcId.values());
        Set<Long> allIds = new HashSet<>(idToSrcId.keySet());
        allIds.addAll(srcIds);
        // Current and upstream bills are read from the same entity in one query; each result row
        // is a single entry of a bill.
        DynamicObjectCollection queryResults = QueryServiceHelper.query(
                entity,
                String.join(",", selectFields),
                new QFilter("id", "in", allIds).toArray()
        );
        // 将查询结果按单据分组
        Map<Long, Map<Long, DynamicObject>> idToInfos = new HashMap<>(16);
        Map<Long, Map<Long, DynamicObject>> srcIdToInfos = new HashMap<>(16);
        for (DynamicObject queryResult : queryResults) {
            long id = queryResult.getLong("id");
            Long eid = queryResult.getLong(entryIdKey);
            // A bill that is both current and upstream of another is grouped only as current,
            // because of the else-if.
            if (idToSrcId.containsKey(id)) {
                CommonUtils.mapGetMapValue(idToInfos, id).put(eid, queryResult);
            } else if (srcIds.contains(id)) {
                CommonUtils.mapGetMapValue(srcIdToInfos, id).put(eid, queryResult);
            }
        }

        // 根据分录查询结果，组装分录映射关系
        for (Map.Entry<Long, Long> entry : idToSrcId.entrySet()) {
            // 当前单据的所有分录
            Map<Long, DynamicObject> entryInfos = idToInfos.get(entry.getKey());
            // 源单据的所有分录
            Map<Long, DynamicObject> srcEntryInfos = srcIdToInfos.get(entry.getValue());
            for (DynamicObject curEntry : entryInfos.values()) {
                Long entryId = curEntry.getLong(entryIdKey);
                // 先按分录id匹配，匹配不到时再按源分录id或行号匹配
                DynamicObject curSrcEntry = srcEntryInfos.get(entryId);
                if (curSrcEntry == null) {
                    Long curSrcEid = curEntry.getLong(srcEntryIdKey);
                    int curSeq = curEntry.getInt(seqKey);
                    DynamicObject curSrcSeqEntry = null;
                    // A matching source entry id ends the scan at once. A matching seq is only
                    // remembered, and the last such entry is used when no source-id match exists.
                    // Example: current entry seq 2 with source id 500 against upstream entries
                    // (seq 1, 500) and (seq 2, 700) picks seq 1.
                    for (DynamicObject srcEntry : srcEntryInfos.values()) {
                        Long srcSrcEid = srcEntry.getLong(srcEntryIdKey);
                        int srcSeq = srcEntry.getInt(seqKey);
                        if (Long.compare(curSrcEid, srcSrcEid) == 0) {
                            // 当前分录与源分录的源分录id相同
                            curSrcEntry = srcEntry;
                            break;
                        } else if (curSeq == srcSeq) {
                            // 当前分录的行的行号匹配
                            curSrcSeqEntry = srcEntry;
                        }
                    }
                    if (curSrcEntry == null) {
                        if (curSrcSeqEntry == null) {
                            // 忽略
                            continue;
                        }
                        curSrcEntry = curSrcSeqEntry;
                    }
                }
                // A later match for the same current entry id overwrites an earlier one.
                eidToSrcEidMapping.put(entryId, curSrcEntry.getLong(entryIdKey));
            }
        }
    }


    /**
     * 根据分录id映射转换结果
     * @param sourceResult 原始结果
     * @return 按当前分录id组织的结果
     */
    public Map<Object, List<Object>> convertResult(Map<Object, List<Object>> sourceResult) {
        // Result lists are fetched by Long upstream entry id and stored under the current entry
        // id. Current entries with no result are left out, and entries sharing an upstream entry
        // share the same list instance.
        Map<Object, List<Object>> convertedResult = new HashMap<>(sourceResult.size());
        for (Map.Entry<Long, Long> entry : eidToSrcEidMapping.entrySet()) {
            Long eId = entry.getKey();
            Long srcEid = entry.getValue();
            List<Object> results = sourceResult.get(srcEid);
            if (results != null) {
                convertedResult.put(eId, results);
            }
        }
        return convertedResult;
    }


}
