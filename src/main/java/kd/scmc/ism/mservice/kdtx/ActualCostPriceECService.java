/*
 * Replays an actual-cost re-pricing task from its log. The stored RePriceInfo list is parsed, and
 * entries whose referenced bills are all found get their inner prices updated. Updated entries are
 * grouped into result rows by their supplier and demand bill numbers. Those rows are appended to
 * the task log, then the task's mutex lock is released and a virtual-bill update event is fired.
 */
package kd.scmc.ism.mservice.kdtx;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.tx.ec.provider.BaseEcService;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.helper.CostUpdateCallbackHandler;
import kd.scmc.ism.business.helper.SettleTaskLogHelper;
import kd.scmc.ism.business.helper.UpdateInnerPriceHelper;
import kd.scmc.ism.common.entity.RePriceBillInfo;
import kd.scmc.ism.common.entity.RePriceInfo;
import kd.scmc.ism.common.utils.MutexLockHelper;
import kd.scmc.ism.lang.FormLang;

/**
 * 实时消息补偿：实际成本差异反算之正式成本定价结算补偿
 * <p>
 * 从任务日志读取RePriceInfo列表，对虚单存在的记录更新内部价格，并回写任务日志结果、释放互斥锁。
 */
public class ActualCostPriceECService extends BaseEcService {
    private static final Log logger = LogFactory.getLog(ActualCostPriceECService.class);

    @Override
    public DtxResponse doExecute(Object paramObj, Object o) throws Exception {
        CommonParam param = (CommonParam)paramObj;

        // A missing or non-numeric taskLogId throws from parseLong before any work.
        long taskLogId = Long.parseLong(param.getString("taskLogId"));
        DynamicObject taskLog = SettleTaskLogHelper.getTaskLog(taskLogId);
        // With no log, nothing is written back and no lock is released.
        if (taskLog == null) {
            logger.info("ActualCostPriceECService: 任务日志不存在, taskLogId={}", taskLogId);
            return null;
        }
        String priceInfoListJson = taskLog.getString("taskparam_tag");

        // An empty stored string and an empty parsed list both mark the log "F" with the
        // confirm-failed text in both message fields; the lock is not released on these paths.
        if (StringUtils.isEmpty(priceInfoListJson)) {
            logger.info("ActualCostPriceECService: priceInfoList为空, taskLogId={}", taskLogId);
            SettleTaskLogHelper.updateTaskLog(taskLogId, "F", FormLang.confirmFailed(),
                FormLang.confirmFailed());
            return null;
        }

        List<RePriceInfo> priceInfoList = JSONArray.parseArray(priceInfoListJson, RePriceInfo.class);
        if (priceInfoList == null || priceInfoList.isEmpty()) {
            logger.info("ActualCostPriceECService: 解析priceInfoList为空, taskLogId={}", taskLogId);
            SettleTaskLogHelper.updateTaskLog(taskLogId, "F", FormLang.confirmFailed(),
                FormLang.confirmFailed());
            return null;
        }
        logger.info("ActualCostPriceECService开始执行, taskLogId={}, 条数={}", taskLogId, priceInfoList.size());

        // 按实体类型分组单据ID
        Map<String, Set<Long>> billIdsByEntity = buildBillTypeToIds(priceInfoList);

        // 查询单据信息
        CostUpdateCallbackHandler.VBillMapping vbillMapping = CostUpdateCallbackHandler.queryVBillMapping(billIdsByEntity);
        // Holds only bills the query found, so it also serves as the existence test below.
        Map<Long, String> billIdToNo = vbillMapping.billIdToNo;

        // 过滤出虚单存在的priceInfoList
        List<RePriceInfo> validPriceInfoList = new ArrayList<>(priceInfoList.size());
        List<RePriceInfo> invalidPriceInfoList = new ArrayList<>();
        // Entries with any missing bill are only counted and logged; they are neither updated nor
        // reported.
        for (RePriceInfo pi : priceInfoList) {
            if (isBillExists(pi, billIdToNo)) {
                validPriceInfoList.add(pi);
            } else {
                invalidPriceInfoList.add(pi);
            }
        }
        if (!invalidPriceInfoList.isEmpty()) {
            logger.info(
                "ActualCostPriceECService: 虚单不存在跳过更新, taskLogId={}, 跳过条数={}", taskLogId, invalidPriceInfoList.size());
        }

        // Stays empty when no entry is valid, so the loop and the final event call still run on an
        // empty map.
        Map<String, Map<Long, Set<Long>>> successUpdateBillInfo = new HashMap<>(4);
        if (!validPriceInfoList.isEmpty()) {
            successUpdateBillInfo = UpdateInnerPriceHelper.batchUpdatePriceAndVBill(validPriceInfoList);
        }

        // 收集成功结果
        Map<String, Set<String>> successSupNos = new LinkedHashMap<>();
        Map<String, Set<String>> successDemNos = new LinkedHashMap<>();
        Map<String, Set<Integer>> successSeqs = new LinkedHashMap<>();

        for (RePriceInfo priceInfo : validPriceInfoList) {
            boolean hasUpdated = UpdateInnerPriceHelper.isHasUpdated(priceInfo, successUpdateBillInfo);
            if (!hasUpdated) {
                continue;
            }
            Set<String> supNos = CostUpdateCallbackHandler.collectSupBillNos(priceInfo, billIdToNo);
            Set<String> demNos = CostUpdateCallbackHandler.collectDemBillNos(priceInfo, billIdToNo);

            // The key is the string form of the two number sets; for example, [S1] and [D1] give
            // "[S1]|[D1]". Entries touching the same bills therefore merge into one result row.
            String coupleKey = supNos + "|" + demNos;
            successSupNos.putIfAbsent(coupleKey, supNos);
            successDemNos.putIfAbsent(coupleKey, demNos);

            // A negative sequence means no row number was found; the entry still counts but adds
            // no row number.
            int seq = CostUpdateCallbackHandler.getPriceInfoSeq(priceInfo, vbillMapping.entryIdToSeq);
            if (seq >= 0) {
                successSeqs.computeIfAbsent(coupleKey, k -> new TreeSet<>()).add(seq);
            }
        }

        // Only success rows are reported, so the two lists passed next are empty. Results are
        // written before the lock is released, and the event fires last.
        List<Map<String, String>> confirmSuccessList = buildSuccessList(successSupNos, successDemNos, successSeqs);

        // 追加并更新结果
        CostUpdateCallbackHandler.appendAndUpdateTaskLog(taskLogId, confirmSuccessList, Collections.emptyList(), Collections.emptyList());

        // 释放互斥锁
        MutexLockHelper.releaseLockBills(taskLog);

        logger.info("ActualCostPriceECService执行完成, taskLogId={}", taskLogId);

        // 触发虚单更新事件
        UpdateInnerPriceHelper.triggerVBillUpdateEvent(successUpdateBillInfo);
        // Every completed run returns null, whatever was updated.
        return null;
    }

    /**
     * Builds one map per pair key with status "1". In it, supNo and demNo put each bill number on
     * its own line, followed by the pair's row range. Rows follow first-success order, since both
     * maps are LinkedHashMaps filled together.
     */
    private static List<Map<String, String>> buildSuccessList(Map<String, Set<String>> successSupNos,
                                                              Map<String, Set<String>> successDemNos,
                                                              Map<String, Set<Integer>> successSeqs) {
        List<Map<String, String>> confirmSuccessList = new ArrayList<>(16);
        // Both maps get the same keys in the caller, so this union equals either key set.
        Set<String> allSuccessKeys = new LinkedHashSet<>(successSupNos.keySet());
        allSuccessKeys.addAll(successDemNos.keySet());
        for (String coupleKey : allSuccessKeys) {
            Set<String> supNos = successSupNos.getOrDefault(coupleKey, Collections.emptySet());
            Set<String> demNos = successDemNos.getOrDefault(coupleKey, Collections.emptySet());
            Set<Integer> seqs = successSeqs.getOrDefault(coupleKey, new TreeSet<>());

            // With no sequences the range text is empty; otherwise it is a space, the row-number
            // label and the formatted range. For example, numbers S1 and S2 give two lines, each
            // ending in that same text.
            String seqRange = seqs.isEmpty()
                ? ""
                : " " + FormLang.rowNoField() + CostUpdateCallbackHandler.formatSeqRange(seqs);

            StringBuilder supInfo = new StringBuilder();
            for (String no : supNos) {
                if (supInfo.length() > 0) {
                    supInfo.append("\n");
                }
                supInfo.append(no).append(seqRange);
            }
            StringBuilder demInfo = new StringBuilder();
            for (String no : demNos) {
                if (demInfo.length() > 0) {
                    demInfo.append("\n");
                }
                demInfo.append(no).append(seqRange);
            }

            Map<String, String> item = new HashMap<>(4);
            item.put("supNo", supInfo.toString());
            item.put("demNo", demInfo.toString());
            item.put("status", "1");
            confirmSuccessList.add(item);
        }
        return confirmSuccessList;
    }

    /**
     * 构建按来源实体类型分组的单据ID集合
     */
    private static Map<String, Set<Long>> buildBillTypeToIds(List<RePriceInfo> priceInfoList) {
        // Each info list is read as entity type, then bill id. Only lists of three or more
        // elements are used, the id must be a Number, and zero ids are skipped. HashSets
        // deduplicate ids shared by several entries.
        Map<String, Set<Long>> billIdsByEntity = new HashMap<>();
        for (RePriceInfo pi : priceInfoList) {
            for (RePriceBillInfo bill : pi.getSupBills()) {
                List<Object> info = bill.getSupinfo();
                if (info != null && info.size() >= 3) {
                    String entityType = String.valueOf(info.get(0));
                    long billId = ((Number)info.get(1)).longValue();
                    if (billId != 0L) {
                        billIdsByEntity.computeIfAbsent(entityType, k -> new HashSet<>()).add(billId);
                    }
                }
            }
            // Demand lists feed the same map by the same rules.
            for (RePriceBillInfo bill : pi.getDemBills()) {
                List<Object> info = bill.getDeminfo();
                if (info != null && info.size() >= 3) {
                    String entityType = String.valueOf(info.get(0));
                    long billId = ((Number)info.get(1)).longValue();
                    if (billId != 0L) {
                        billIdsByEntity.computeIfAbsent(entityType, k -> new HashSet<>()).add(billId);
                    }
                }
            }
        }
        return billIdsByEntity;
    }

    /**
     * 检查priceInfo中的所有虚单是否都存在
     */
    private static boolean isBillExists(RePriceInfo priceInfo, Map<Long, String> billIdToNo) {
        // Returns false on the first nonzero supplier or demand id absent from billIdToNo. Lists
        // shorter than two and zero ids are ignored, so an entry with no usable id counts as
        // existing.
        for (RePriceBillInfo bill : priceInfo.getSupBills()) {
            List<Object> info = bill.getSupinfo();
            if (info != null && info.size() >= 2) {
                long billId = ((Number)info.get(1)).longValue();
                if (billId != 0L && !billIdToNo.containsKey(billId)) {
                    return false;
                }
            }
        }
        for (RePriceBillInfo bill : priceInfo.getDemBills()) {
            List<Object> info = bill.getDeminfo();
            if (info != null && info.size() >= 2) {
                long billId = ((Number)info.get(1)).longValue();
                if (billId != 0L && !billIdToNo.containsKey(billId)) {
                    return false;
                }
            }
        }
        return true;
    }
}
