/*
 * Writes recalculated internal-trade settlement prices onto ism_settlepricedetail rows, then
 * copies field values onto entries of the related virtual bills. batchUpdatePriceAndVBill loads
 * the detail rows named by each RePriceInfo and lets noUpdateDetail both decide on and apply
 * changes. addTransInBillInfo pairs transfer-out rows with their transfer-in rows, and the batch
 * is saved. It then stamps t_ism_settleprice with one shared time and hands over to
 * updateVirtualBills, which groups entries by entity and saves them through batchFillVBillFields.
 * Entry ids gathered during the price step decide which virtual-bill entries receive fields, so
 * the price step must run first. The returned entity → billId → entryIds map feeds isHasUpdated
 * and triggerVBillUpdateEvent.
 */
package kd.scmc.ism.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.ism.common.entity.RePriceBillInfo;
import kd.scmc.ism.common.entity.RePriceInfo;

/**
 * 普通内部交易价格表行和虚单批量更新工具类
 */

public class UpdateInnerPriceHelper {

    private static final Log logger = LogFactory.getLog(UpdateInnerPriceHelper.class);

    /**
     * DynamicObject 加载字段列表
     */
    private static final String selectFields = String.join(",",
            "id",
            "srcid",
            "sourcetype",
            "groupnumber",
            "groupseq",
            "supply",
            "demand",
            "supplybillid",
            "demandbillid",
            "pricerule",
            "ruleentryid",
            "settlepricesrc",
            "currency",
            "unit",
            "price",
            "taxandprice",
            "costamount",
            "settlecurrency",
            "exratedate",
            "settleunit",
            "settleprice",
            "settletaxprice",
            "taxrate",
            "addnratio",
            "addnfixedprice",
            "pricemode",
            "result",
            "failreason",
            "failreason_tag",
            "operator",
            "operatedate");

    private UpdateInnerPriceHelper() {
    }

    /**
     * 批量更新内部交易价格表和普通内部交易虚单
     *
     * @param priceInfoList 价格信息列表
     * @return 成功更新的虚单信息，key=实体标识，value=[key=billId, value=entryIdSet]
     */
    public static Map<String, Map<Long, Set<Long>>> batchUpdatePriceAndVBill(List<RePriceInfo> priceInfoList) {
        // Passing null makes the virtual-bill lastupdatetime fall back to the price-table modify
        // time generated inside the overload.
        return batchUpdatePriceAndVBill(priceInfoList, null);
    }

    /**
     * 批量更新内部交易价格表和普通内部交易虚单
     *
     * @param priceInfoList 价格信息列表
     * @param vBillLastUpdateTime 虚单最后更新时间统一
     * @return 成功更新的虚单信息，key=实体标识，value=[key=billId, value=entryIdSet]
     */
    public static Map<String, Map<Long, Set<Long>>> batchUpdatePriceAndVBill(List<RePriceInfo> priceInfoList, Date vBillLastUpdateTime) {
        Map<String, Map<Long, Set<Long>>> resultMap = new HashMap<>(4);
        // Null or empty input returns an empty mutable map, and nothing is loaded, saved or
        // logged.
        if (priceInfoList == null || priceInfoList.isEmpty()) {
            return resultMap;
        }

        logger.info("开始批量更新内部交易价格表和虚单, 数据行数={}", priceInfoList.size());

        // 1. 批量加载结算价格明细 DynamicObject
        Set<Object> priceDetailIds = new HashSet<>(priceInfoList.size());
        // A detail id of 0 means the info has no price row, so it is never queried; duplicate ids
        // collapse in the set.
        for (RePriceInfo info : priceInfoList) {
            long detailId = info.getPriceDetailId();
            if (detailId != 0L) {
                priceDetailIds.add(detailId);
            }
        }

        Map<Long, DynamicObject> detailMap = new HashMap<>(priceDetailIds.size());
        if (!priceDetailIds.isEmpty()) {
            // One load covers all ids; ids with no stored row simply never enter detailMap, and
            // their infos are skipped in the loop below.
            DynamicObject[] details = BusinessDataServiceHelper.load(
                    "ism_settlepricedetail",
                    selectFields,
                    new QFilter[]{new QFilter("id", "in", priceDetailIds)});
            for (DynamicObject detail : details) {
                detailMap.put(detail.getLong("id"), detail);
            }
        }

        // 2. 遍历价格信息列表，更新 DynamicObject 属性并收集变化的行
        List<DynamicObject> detailsToSave = new ArrayList<>(priceInfoList.size());
        Set<Long> allSrcIds = new HashSet<>(priceInfoList.size());

        // 收集虚单 entryId（用于后续虚单更新）
        Set<Long> updatedVBillEntryIds = new HashSet<>(priceInfoList.size());

        // 3. 转库入库价格行查找：收集转库出库单（有 supplybillid、无 demandbillid）的 priceInfo，key = "groupnumber|groupseq|supplyId|demandId"
        Map<String, RePriceInfo> transOutSupOnlyMap = new HashMap<>(16);
        // 价格表更新时间
        Date priceTableModifyTime = new Date();

        for (RePriceInfo info : priceInfoList) {
            // Infos that share a detail id get the same loaded object, so a later info compares
            // against values an earlier one already set.
            DynamicObject detail = detailMap.get(info.getPriceDetailId());
            if (detail == null) {
                continue;
            }

            // The srcid is gathered before the change check, so a price table's modify time is
            // refreshed even when none of its rows changed.
            long srcId = detail.getLong("srcid");
            if (srcId != 0L) {
                allSrcIds.add(srcId);
            }
            // A false result means noUpdateDetail has already written the new values into detail,
            // so it only needs to be queued for saving.
            if (noUpdateDetail(info, detail, priceTableModifyTime)) {
                continue;
            }
            detailsToSave.add(detail);

            // 虚单收集：供给方
            for (RePriceBillInfo billInfo : info.getSupBills()) {
                // Index 2 of the identifier list is the entry id (layout entityType, billId,
                // entryId, as read in collectBillFields); only entries of changed rows are
                // gathered, which later limits which virtual-bill entries get fields written.
                List<Object> supInfo = billInfo.getSupinfo();
                if (supInfo != null && supInfo.size() >= 3) {
                    long entryId = ((Number) supInfo.get(2)).longValue();
                    if (entryId != 0L) {
                        updatedVBillEntryIds.add(entryId);
                    }
                }
            }
            // 虚单收集：需求方
            for (RePriceBillInfo billInfo : info.getDemBills()) {
                // Same entry-id collection for the demand-side bills.
                List<Object> demInfo = billInfo.getDeminfo();
                if (demInfo != null && demInfo.size() >= 3) {
                    long entryId = ((Number) demInfo.get(2)).longValue();
                    if (entryId != 0L) {
                        updatedVBillEntryIds.add(entryId);
                    }
                }
            }
            // 转库入库价格行处理：有 supplybillid、无 demandbillid，以 sourcetype.number 判断转库出库单
            DynamicObject sourceType = detail.getDynamicObject("sourcetype");
            String sourceTypeStr = sourceType == null ? null : sourceType.getString("number");
            long supBillId = detail.getLong("supplybillid");
            long demBillId = detail.getLong("demandbillid");
            boolean hasSupOnly = supBillId != 0L && demBillId == 0L;
            // A transfer-out row that has a supply bill but no demand bill needs its paired
            // transfer-in row priced too; the key must be built exactly as in addTransInBillInfo
            // or the pairing lookup misses.
            if ("im_transoutbill".equals(sourceTypeStr) && hasSupOnly) {
                String groupNumber = detail.getString("groupnumber");
                String groupSeq = detail.getString("groupseq");
                DynamicObject supplyObj = detail.getDynamicObject("supply");
                DynamicObject demandObj = detail.getDynamicObject("demand");
                long supplyId = supplyObj != null ? supplyObj.getLong("id") : 0L;
                long demandId = demandObj != null ? demandObj.getLong("id") : 0L;
                // For example groupnumber G1, groupseq 3, supply 100, demand 200 give the key
                // G1|3|100|200; a later info with the same key replaces the earlier one.
                String key = groupNumber + "|" + groupSeq + "|" + supplyId + "|" + demandId;
                transOutSupOnlyMap.put(key, info);
            }
        }

        // 4. 补充转库入库价格行：按相同 groupnumber+groupseq+supply+demand 查 pricetype=0、sourcetype=im_transinbill，同步更新
        addTransInBillInfo(transOutSupOnlyMap, allSrcIds, priceTableModifyTime, detailsToSave);

        // 5. 批量保存结算价格明细（仅价格或结算信息有变化时保存）
        if (!detailsToSave.isEmpty()) {
            // Only rows whose values noUpdateDetail changed are saved, in a single batch call.
            SaveServiceHelper.save(detailsToSave.toArray(new DynamicObject[0]));
        }
        logger.info("内部交易价格表更新完成, 价格变化行数={}, 总行数={}", detailsToSave.size(), priceInfoList.size());

        // 6. 更新价格表单据行的修改时间
        if (!allSrcIds.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // The time is bound as a parameter, and appendIn expands the collected srcids into the
            // IN list, so every touched price table gets the same fmodifydate.
            sqlBuilder.append("update t_ism_settleprice set fmodifydate = ? ", priceTableModifyTime);
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn(" fsourceid ", new ArrayList<>(allSrcIds));
            // The update runs on the scm route as a direct SQL statement, outside the
            // DynamicObject save above.
            DB.execute(DBRoute.of("scm"), sqlBuilder);
        }

        // 7. 确定虚单的 lastupdatetime
        // 如果传入了 vBillLastUpdateTime，使用传入的时间
        // 否则使用 priceTableModifyTime，确保虚单和价格表修改时间一致
        Date actualVBillTime = vBillLastUpdateTime != null ? vBillLastUpdateTime : priceTableModifyTime;
        // 8. 批量更新虚单
        Map<String, Map<Long, Set<Long>>> vBillResult = updateVirtualBills(
                priceInfoList, actualVBillTime, updatedVBillEntryIds);
        // Only entities that had at least one entry actually filled appear in the result.
        resultMap.putAll(vBillResult);

        logger.info("批量更新内部交易价格表和虚单完成");
        return resultMap;
    }

    /**
     * 将转库出库单（有 supplybillid、无 demandbillid）的 priceInfo 对应的转库入库价格行追加到 detailsToSave，
     * 只处理 pricetype=0 且 sourcetype=im_transinbill 的价格行，transOutSupOnlyMap 为空时不执行
     *
     * @param transOutSupOnlyMap 转库出库单价格信息 Map，key = "groupnumber|groupseq|supplyId|demandId"
     * @param allSrcIds 结算价格单源单主键集合，入库行 srcId 加入以便更新价格表修改时间
     * @param priceTableModifyTime 价格表修改时间
     * @param detailsToSave 待保存的价格明细列表，满足更新条件的入库行会加入
     */
    private static void addTransInBillInfo(Map<String, RePriceInfo> transOutSupOnlyMap, Set<Long> allSrcIds,
                                           Date priceTableModifyTime, List<DynamicObject> detailsToSave) {
        // No transfer-out rows qualified, so the extra query is skipped.
        if (transOutSupOnlyMap.isEmpty()) {
            return;
        }
        Set<String> groupNumbers = new HashSet<>(transOutSupOnlyMap.size());
        Set<String> groupSeqs = new HashSet<>(transOutSupOnlyMap.size());
        for (String key : transOutSupOnlyMap.keySet()) {
            // The key is split back into its parts; only groupnumber and groupseq feed the query,
            // and supply and demand are matched after loading.
            String[] parts = key.split("\\|");
            groupNumbers.add(parts[0]);
            groupSeqs.add(parts[1]);
        }
        // Groupseq and groupnumber are filtered independently, so a row can match the number of
        // one key and the seq of another; the exact four-part key lookup below discards such rows.
        DynamicObject[] pairedDetails = BusinessDataServiceHelper.load(
                "ism_settlepricedetail",
                selectFields,
                new QFilter[]{
                        new QFilter("groupseq", "in", groupSeqs),
                        new QFilter("groupnumber", "in", groupNumbers),
                        new QFilter("sourcetype", "=", "im_transinbill"),
                        new QFilter("pricetype", "=", "0")
                });
        // Guards a null result before iterating.
        if (pairedDetails == null) {
            return;
        }
        for (DynamicObject paired : pairedDetails) {
            String gn = paired.getString("groupnumber");
            String gs = paired.getString("groupseq");
            DynamicObject pSupObj = paired.getDynamicObject("supply");
            DynamicObject pDemObj = paired.getDynamicObject("demand");
            long sid = pSupObj != null ? pSupObj.getLong("id") : 0L;
            long did = pDemObj != null ? pDemObj.getLong("id") : 0L;
            // The key is rebuilt in the same format as in batchUpdatePriceAndVBill so that it
            // finds the transfer-out info.
            String key = gn + "|" + gs + "|" + sid + "|" + did;
            RePriceInfo srcInfo = transOutSupOnlyMap.get(key);
            if (srcInfo == null) {
                continue;
            }
            // As in the main loop, the srcid is added even when the paired row ends up unchanged.
            long pairedSrcId = paired.getLong("srcid");
            if (pairedSrcId != 0L) {
                allSrcIds.add(pairedSrcId);
            }
            // The transfer-out info is applied as is, so the transfer-in row receives the same
            // prices; virtual bills of the transfer-in row are not collected here.
            if (!noUpdateDetail(srcInfo, paired, priceTableModifyTime)) {
                detailsToSave.add(paired);
            }
        }
    }

    /**
     * 判断是否无需更新明细，需要更新的会更新明细对象字段
     * 价格无变化且新旧价格不全为 0 时返回 true；null 按 0 处理
     *
     * @param info 价格信息
     * @param detail 结算价格明细 DynamicObject
     * @param priceTableModifyTime 价格表修改时间
     * @return 无需更新明细返回 true
     */
    private static boolean noUpdateDetail(RePriceInfo info, DynamicObject detail, Date priceTableModifyTime) {
        // null 按 0 处理
        BigDecimal settlePrice = info.getSettlePrice() != null ? info.getSettlePrice() : BigDecimal.ZERO;
        // For example new 10/11.3 against stored 10.00/11.30 compares equal through compareTo,
        // because scale is ignored, so the row is skipped.
        BigDecimal settleTaxPrice = info.getSettleTaxPrice() != null ? info.getSettleTaxPrice() : BigDecimal.ZERO;
        BigDecimal oldSettlePrice = detail.getBigDecimal("settleprice");
        BigDecimal oldSettleTaxPrice = detail.getBigDecimal("settletaxprice");
        if (oldSettlePrice == null) {
            oldSettlePrice = BigDecimal.ZERO;
        }
        if (oldSettleTaxPrice == null) {
            oldSettleTaxPrice = BigDecimal.ZERO;
        }
        // Both the untaxed and the taxed price must match for the row to count as unchanged.
        boolean priceUnchanged = settlePrice.compareTo(oldSettlePrice) == 0 && settleTaxPrice.compareTo(oldSettleTaxPrice) == 0;
        // New 0/0 against stored null/null counts as both zero, so the row is still rewritten;
        // zero-priced rows therefore always receive the current result, failure reason and
        // operator.
        boolean bothZero = settlePrice.compareTo(BigDecimal.ZERO) == 0 && settleTaxPrice.compareTo(BigDecimal.ZERO) == 0
                && oldSettlePrice.compareTo(BigDecimal.ZERO) == 0 && oldSettleTaxPrice.compareTo(BigDecimal.ZERO) == 0;
        // 信息无变化且不是双 0 → 跳过更新
        if (priceUnchanged && !bothZero) {
            return true;
        }

        // 价格变化或新旧价格全为 0 → 更新价格明细对象
        detail.set("currency", info.getPricingCurrency());
        detail.set("unit", info.getPricingUnit());
        detail.set("price", info.getPrice());
        detail.set("taxandprice", info.getTaxPrice());
        detail.set("costamount", info.getCostPricing());
        detail.set("settlecurrency", info.getSettleCurrency());
        detail.set("exratedate", info.getExrateDate());
        detail.set("settleunit", info.getSettleUnit());
        detail.set("settleprice", settlePrice);
        detail.set("settletaxprice", settleTaxPrice);
        // With settle source acp the stored tax rate, price rule, rule entry, price source and
        // addition ratio or fixed price are kept; any other source overwrites them.
        if(!"acp".equals(info.getSettleSource())){
            detail.set("taxrate", info.getTaxrateId());
            detail.set("pricerule", info.getPriceRuleId());
            detail.set("ruleentryid", info.getPriceRuleEntryId());
            detail.set("settlepricesrc", info.getSettleSource());
            detail.set("addnratio", info.getAddnRatio());
            detail.set("addnfixedprice", info.getAddnFixedPrice());
        }
        detail.set("pricemode", info.getPriceMode());
        detail.set("result", info.isResult());
        detail.set("failreason", info.getFailReason());
        // failreason and failreason_tag both receive the same text.
        detail.set("failreason_tag", info.getFailReason());
        detail.set("operator", info.getOperatorId());
        // operatedate takes the batch time rather than a fresh clock reading, matching the price
        // table's fmodifydate.
        detail.set("operatedate", priceTableModifyTime);

        return false;
    }

    /**
     * 判断 PriceInfo 下的 supbills 和 dembills 的实体 id 对应的 entry 是否有任意一个被更新过
     *
     * @param priceInfo 价格信息
     * @param successUpdateBillInfo 成功更新的虚单信息
     * @return 存在更新返回 true
     */
    public static boolean isHasUpdated(RePriceInfo priceInfo, Map<String, Map<Long, Set<Long>>> successUpdateBillInfo) {
        // Entry ids are flattened across all entities and bills, so a match depends on the entry
        // id alone; the set is rebuilt on every call.
        Set<Long> realUpdatedEntryIds = new HashSet<>(32);
        for (Map<Long, Set<Long>> billMap : successUpdateBillInfo.values()) {
            for (Set<Long> entryIds : billMap.values()) {
                realUpdatedEntryIds.addAll(entryIds);
            }
        }

        boolean hasUpdated = false;
        // 供给方
        for (RePriceBillInfo billInfo : priceInfo.getSupBills()) {
            List<Object> supinfo = billInfo.getSupinfo();
            if (supinfo == null || supinfo.size() < 3) {
                continue;
            }
            // Uses the same identifier layout and the same zero-id and short-list rules as the
            // collection loops in batchUpdatePriceAndVBill.
            long eid = ((Number) supinfo.get(2)).longValue();
            if (eid != 0L && realUpdatedEntryIds.contains(eid)) {
                hasUpdated = true;
                break;
            }
        }
        // 需求方（如果供给方没有更新才找需求方）
        if (!hasUpdated) {
            for (RePriceBillInfo billInfo : priceInfo.getDemBills()) {
                List<Object> deminfo = billInfo.getDeminfo();
                if (deminfo == null || deminfo.size() < 3) {
                    continue;
                }
                long eid = ((Number) deminfo.get(2)).longValue();
                if (eid != 0L && realUpdatedEntryIds.contains(eid)) {
                    hasUpdated = true;
                    break;
                }
            }
        }

        return hasUpdated;
    }

    /**
     * 触发虚单金额更新事件，使用新事务独立触发，不影响主业务
     *
     * @param resultMap 需要更新的虚单信息
     */
    public static void triggerVBillUpdateEvent(Map<String, Map<Long, Set<Long>>> resultMap) {
        if (resultMap == null || resultMap.isEmpty()) {
            return;
        }
        // requiresNew opens a transaction separate from the caller's, so a failure here rolls back
        // only this transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Map<String, Object> eventParam = new HashMap<>(4);
                eventParam.put("billinfo", resultMap);
                // The payload is a map with the single key billinfo holding resultMap, serialized
                // to JSON before the event is triggered.
                String jsonString = SerializationUtils.toJsonString(eventParam);
                logger.info("触发虚单金额更新事件ism_innersettle_notice, param={}", jsonString);
                EventServiceHelper.triggerEventSubscribe("ism_innersettle_notice", jsonString);
            } catch (Exception e) {
                // The exception is logged and not rethrown, so the caller goes on even when the
                // event could not be triggered.
                tx.markRollback();
                logger.error("触发虚单金额更新事件ism_innersettle_notice异常", e);
            }
        }
    }

    /**
     * 批量更新虚单
     *
     * @param priceInfoList 价格信息列表
     * @param vBillLastUpdateTime lastupdatetime更新时间
     * @param updatedVBillEntryIds 虚单实际需要更新的 entryId 集合
     * @return 成功更新的虚单信息，key=实体标识，value=[key=billId, value=entryId集合]
     */
    private static Map<String, Map<Long, Set<Long>>> updateVirtualBills(
            List<RePriceInfo> priceInfoList,
            Date vBillLastUpdateTime,
            Set<Long> updatedVBillEntryIds) {

        Map<String, Map<Long, Set<Long>>> resultMap = new HashMap<>(4);

        // 按 entityType 分组要回填的字段
        Map<String, Map<String, Map<String, Object>>> entityEntryFieldsMap = new HashMap<>(4);
        // Every bill with valid identifiers is recorded, even if none of its entries changed; such
        // bills are still loaded and saved with a new lastupdatetime.
        Map<String, Set<Long>> entityBillIds = new HashMap<>(4);

        // 收集所有虚单
        for (RePriceInfo info : priceInfoList) {
            // 供给方
            for (RePriceBillInfo billInfo : info.getSupBills()) {
                // Supply-side identifiers and fields are registered under the entity named in
                // supinfo.
                collectBillFields(
                        billInfo.getSupinfo(),
                        billInfo.getFields(),
                        entityEntryFieldsMap,
                        entityBillIds,
                        updatedVBillEntryIds);
            }
            // 需求方
            for (RePriceBillInfo billInfo : info.getDemBills()) {
                collectBillFields(
                        billInfo.getDeminfo(),
                        billInfo.getFields(),
                        entityEntryFieldsMap,
                        entityBillIds,
                        updatedVBillEntryIds);
            }
        }

        logger.info("虚单更新分组完成, 涉及实体类型数={}", entityBillIds.size());

        // 按实体类型批量处理虚单
        for (Map.Entry<String, Set<Long>> entry : entityBillIds.entrySet()) {
            String entityType = entry.getKey();
            Set<Long> billIds = entry.getValue();
            // An entity with no entries to fill still gets an empty map, so its bills are loaded
            // and saved only to refresh lastupdatetime.
            Map<String, Map<String, Object>> entryFieldsMap = entityEntryFieldsMap.get(entityType) != null
                    ? entityEntryFieldsMap.get(entityType) : new HashMap<>();

            if (billIds.isEmpty()) {
                continue;
            }

            // 批量加载并回填
            Map<Long, Set<Long>> updatedBills = batchFillVBillFields(
                    entityType, billIds, entryFieldsMap, vBillLastUpdateTime);

            // Entities where no entry was filled are left out of the result.
            if (!updatedBills.isEmpty()) {
                resultMap.put(entityType, updatedBills);
            }
        }

        return resultMap;
    }

    /**
     * 收集虚单字段
     *
     * @param identifiers 虚单标识[entityType, billId, entryId]
     * @param fields 字段Map
     * @param entityEntryFieldsMap 实体 -> (billId#entryId -> 字段映射)
     * @param entityBillIds 实体 -> billIds
     * @param updatedVBillEntryIds 虚单实际需要更新的 entryId 集合
     */
    private static void collectBillFields(
            List<Object> identifiers,
            Map<String, Object> fields,
            Map<String, Map<String, Map<String, Object>>> entityEntryFieldsMap,
            Map<String, Set<Long>> entityBillIds,
            Set<Long> updatedVBillEntryIds) {

        // Identifiers need at least three elements, and an empty fields map contributes nothing,
        // not even the bill id.
        if (identifiers == null || identifiers.size() < 3 || fields == null || fields.isEmpty()) {
            return;
        }

        // The entity type is taken with String.valueOf, so a null element becomes the text null.
        String entityType = String.valueOf(identifiers.get(0));
        long billId = ((Number) identifiers.get(1)).longValue();
        long entryId = ((Number) identifiers.get(2)).longValue();

        // A bill or entry id of 0 means no real virtual bill, so it is ignored.
        if (billId == 0L || entryId == 0L) {
            return;
        }

        // 记录需要处理的 billId
        entityBillIds.computeIfAbsent(entityType, k -> new HashSet<>()).add(billId);

        // 只有实际需要更新的 entryId 才记录
        if (updatedVBillEntryIds.contains(entryId)) {
            // The key joins billId and entryId with #, for example 501#9001; a later fields map
            // for the same entry replaces the earlier one, and the map from getFields is stored by
            // reference.
            entityEntryFieldsMap
                    .computeIfAbsent(entityType, k -> new HashMap<>())
                    .put(billId + "#" + entryId, fields);
        }
    }

    /**
     * 批量回填虚单字段
     *
     * @param entityType 实体类型
     * @param billIds 虚单 id 集合
     * @param entryFieldsMap key -> 字段映射表
     * @param lastUpdateTime lastupdatetime
     * @return value key=虚单 id, value=entryId集合
     */
    private static Map<Long, Set<Long>> batchFillVBillFields(
            String entityType,
            Set<Long> billIds,
            Map<String, Map<String, Object>> entryFieldsMap,
            Date lastUpdateTime) {

        Map<Long, Set<Long>> updatedMap = new HashMap<>(billIds.size());

        // 动态字段列表
        String selectFields = getSelectFields(entryFieldsMap);

        DynamicObject[] bills = BusinessDataServiceHelper.load(
                entityType,
                selectFields,
                new QFilter[]{new QFilter("id", "in", billIds)});

        if (bills == null || bills.length == 0) {
            return updatedMap;
        }

        // 回填数据
        List<DynamicObject> billsToSave = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            // Fields are applied to rows of the billentry collection; a bill with no such
            // collection is neither changed nor saved.
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            if (entries == null) {
                continue;
            }

            Set<Long> updatedEntryIds = new HashSet<>(4);
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                // Looks up the fields with the same billId#entryId key built in collectBillFields;
                // entries with no mapping are left untouched.
                Map<String, Object> fields = entryFieldsMap.get(billId + "#" + entryId);
                if (fields == null || fields.isEmpty()) {
                    continue;
                }
                for (Map.Entry<String, Object> fieldEntry : fields.entrySet()) {
                    // Each key is a billentry property name, which getSelectFields has already
                    // included in the load.
                    entry.set(fieldEntry.getKey(), fieldEntry.getValue());
                }
                updatedEntryIds.add(entryId);
            }
            // Every bill that has an entry collection gets the new lastupdatetime and is saved,
            // whether or not an entry changed; only bills with filled entries enter the result.
            bill.set("lastupdatetime", lastUpdateTime);
            billsToSave.add(bill);
            if (!updatedEntryIds.isEmpty()) {
                updatedMap.put(billId, updatedEntryIds);
            }
        }

        // 批量保存
        if (!billsToSave.isEmpty()) {
            SaveServiceHelper.save(billsToSave.toArray(new DynamicObject[0]));
        }

        // The last count is bills saved, not entries filled.
        logger.info("虚单回填完成, entityType={}, 加载单据数={}, 实际更新数={}",
                entityType, bills.length, billsToSave.size());
        return updatedMap;
    }

    /**
     * 获取 SELECT 字段列表
     *
     * @param entryFieldsMap key -> 字段映射表
     * @return SELECT 字段列表
     */
    private static String getSelectFields(Map<String, Map<String, Object>> entryFieldsMap) {

        Set<String> fieldKeys = new HashSet<>(16);
        // id, lastupdatetime and billentry.id are always loaded, because batchFillVBillFields
        // reads and sets them.
        fieldKeys.add("id");
        fieldKeys.add("lastupdatetime");
        fieldKeys.add("billentry.id");

        for (Map<String, Object> fields : entryFieldsMap.values()) {
            for (Iterator<String> it = fields.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                // 币别、结算币别不回填，从字段映射中移除
                if ("currency".equals(key) || "settlecurrency".equals(key)) {
                    // Removing through the iterator deletes currency and settlecurrency from the
                    // stored field maps themselves, so they are neither loaded nor set on the
                    // entries.
                    it.remove();
                    continue;
                }
                fieldKeys.add("billentry." + key);
            }
        }

        // The names are comma-joined in HashSet order, which is unspecified.
        return String.join(",", fieldKeys);
    }

}
