/*
 * Processes the callback from an inventory costing run and turns its per-result statuses into
 * settlement-price updates and a task-log record. handleCallback parses the request, continues
 * only while the task log's status is "A", and passes the stored RePriceInfo list plus the parsed
 * results to processExecuteResults. That method gathers failed entry ids and bill ids, marks a
 * whole price group as failed if any of its bills or entries failed or its bill no longer exists,
 * and batch-updates the groups that remain. It then appends success and failure display rows to
 * the task log, which sets the task status. Finally it fires the virtual-bill update event, and
 * handleCallback releases the locked bills.
 */
package kd.scmc.ism.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.common.entity.RePriceBillInfo;
import kd.scmc.ism.common.entity.RePriceInfo;
import kd.scmc.ism.common.utils.MutexLockHelper;
import kd.scmc.ism.lang.FormLang;

/**
 * 存货核算回调处理器
 * <p>
 * 功能：处理核算程序的回调，更新单据结算价，记录执行结果
 * <p>
 * 处理流程：
 * 1. 幂等校验 - 检查任务日志状态，已处理则跳过
 * 2. 解析回调结果 - 读取各结果的status及billIds/entryIds
 * 3. 逐RePriceInfo处理 - 通过billIds/entryIds双通道收集异常，更新单据结算价
 * 4. 追加任务执行日志 - 构建confirmSuccessList/confirmBillFailList/confirmEntryFailList
 * 5. 触发虚单更新事件，释放互斥锁的单据
 * <p>
 * 异常收集规则（双通道）：
 * - entryIds：行项级失败，仅对应行项标记失败
 * - billIds：无entryIds时为单据级失败，整单所有行项标记失败
 * 一个RePriceInfo涉及多个行项时，任一涉及失败则整组不更新
 * <p>
 * 校验规则：
 * - 供需双方单据不存在 → 整组不更新，按单据级失败处理
 * <p>
 * 结果记录规则：
 * - 全部成功且已更新 → 进confirmSuccessList
 * - 存在失败 → 进对应失败列表（confirmBillFailList或confirmEntryFailList），不进confirmSuccessList
 * - 同(supBills,demBills)组合去重，failCause聚合
 */
public class CostUpdateCallbackHandler {
    
    private static final Log logger = LogFactory.getLog(CostUpdateCallbackHandler.class);
    
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private CostUpdateCallbackHandler() {
    }
    
    /**
     * 处理存货核算回调
     * 
     * <p><b>处理流程：</b></p>
     * 1. 解析并校验回调参数
     * 2. 读取任务日志并进行幂等性检查
     * 3. 解析执行结果，识别失败项
     * 4. 处理执行结果：更新单据、追加任务日志、触发虚单更新事件
     * 5. 释放互斥锁的单据
     * 
     * <p><b>异常情况处理：</b></p>
     * - 如果taskLogId为空：记录日志并直接返回
     * - 如果任务日志不存在：记录日志并直接返回
     * - 如果任务已处理：记录幂等日志并直接返回（防止重复处理）
     * - 如果任务参数为空：记录日志并直接返回
     * 
     * @param callbackJson 回调参数JSON字符串，包含以下字段：
     *                     - taskLogId: 任务日志ID
     *                     - executeTimestamp: 执行时间戳
     *                     - executeResults: 执行结果数组
     */
    public static void handleCallback(String callbackJson) {
        // 步骤1：解析回调请求参数
        JSONObject request = JSONObject.parseObject(callbackJson);
        // These three values are assigned in both branches below, so a null request falls through
        // to the zero taskLogId check and returns there.
        long taskLogId;
        long executeTimestamp;
        JSONArray executeResults;
        
        if (request != null) {
            // getLongValue yields 0 when the key is missing, so an absent taskLogId takes the same
            // early return as a null request.
            taskLogId = request.getLongValue("taskLogId");
            executeTimestamp = request.getLongValue("executeTimestamp");
            executeResults = request.getJSONArray("executeResults");
        } else {
            taskLogId = 0;
            executeTimestamp = 0;
            executeResults = null;
        }

        // 参数校验：taskLogId不能为空
        if (taskLogId == 0) {
            logger.info("taskLogId不能为空");
            return;
        }
        
        logger.info("收到存货核算回调, taskLogId={}, executeTimestamp={}, executeResults={}", 
                taskLogId, executeTimestamp, executeResults);

        // 步骤2：读取任务日志，进行幂等性检查
        DynamicObject taskLog = SettleTaskLogHelper.getTaskLog(taskLogId);
        if (taskLog == null) {
            logger.info("任务日志不存在, taskLogId={}", taskLogId);
            return;
        }
        
        // 幂等性检查：状态只允许A进入处理，其他状态视为已处理并跳过
        String currentStatus = taskLog.getString("taskstatus");
        // The failure paths below write "F", and the normal path writes "C", "F" or "P". A
        // repeated callback for the same task therefore finds a status other than "A" and stops
        // here before anything is updated twice.
        if (!"A".equals(currentStatus)) {
            logger.info("回调幂等判断-已处理, taskLogId={}, currentStatus={}", taskLogId, currentStatus);
            return;
        }
        
        // 读取任务参数（从任务日志中的RePriceInfo列表）
        String taskParamJson = taskLog.getString("taskparam_tag");
        if (taskParamJson == null || taskParamJson.isEmpty()) {
            logger.info("任务日志参数为空, taskLogId={}", taskLogId);
            return;
        }
        
        // 步骤3：解析执行结果
        List<GroupedExecuteResult> resultList = (executeResults != null && !executeResults.isEmpty())
                ? parseExecuteResults(executeResults) : new ArrayList<>();

        // 步骤4：处理执行结果（更新单据、记录结果）
        processExecuteResults(taskLogId, taskParamJson, resultList);

        // 步骤5：释放互斥锁的单据
        MutexLockHelper.releaseLockBills(taskLog);

        logger.info("回调处理完成, taskLogId={}", taskLogId);
    }

    /**
     * Splits the callback results into failed entry ids and failed bill ids and checks each
     * RePriceInfo against both sets. It updates prices only for groups with no failure, and builds
     * display rows keyed by the sorted sets of supply and demand bill numbers, so identical pairs
     * collapse into one row.
     */
    private static void processExecuteResults(long taskLogId, String taskParamJson,
                                               List<GroupedExecuteResult> resultList) {
        // 获取任务参数
        List<RePriceInfo> priceInfoList = JSON.parseArray(taskParamJson, RePriceInfo.class);
        // With no price groups to check, the task is marked "F" at once, and no result lists or
        // update event are produced.
        if (priceInfoList == null || priceInfoList.isEmpty()) {
            SettleTaskLogHelper.updateTaskLog(taskLogId, "F", FormLang.callInventoryCheckFail(), FormLang.callInventoryCheckFail());
            return;
        }

        // 收集失败的entryIds和billIds
        Set<Long> failedEntryIds = new HashSet<>(32);
        Set<Long> failedBillIds = new HashSet<>(16);
        List<GroupedExecuteResult> billFailResults = new ArrayList<>();
        List<GroupedExecuteResult> entryFailResults = new ArrayList<>();
        for (GroupedExecuteResult gr : resultList) {
            // The status match is exact and case-sensitive, so a null or differently spelled
            // status counts as a failure. A failure that carries entry ids is treated as
            // entry-level; any other failure is bill-level, even when its billIds is null and it
            // adds no ids.
            if (!"SUCCESS".equals(gr.status)) {
                if (gr.entryIds != null && !gr.entryIds.isEmpty()) {
                    failedEntryIds.addAll(gr.entryIds);
                    entryFailResults.add(gr);
                } else {
                    if (gr.billIds != null) {
                        failedBillIds.addAll(gr.billIds);
                    }
                    billFailResults.add(gr);
                }
            }
        }

        // 步骤1：批量查询单据编码和行号映射
        VBillMapping vbillMapping = getvBillMapping(priceInfoList);
        Map<Long, String> billIdToNo = vbillMapping.billIdToNo;

        // 步骤2：补充查询不到的单据billId，按单据级失败处理
        Set<Long> missingBillIds = collectMissingBillIds(priceInfoList, billIdToNo);
        // Merging missing bills into the bill-level set makes checkPriceInfoNotFailed reject every
        // group that touches a bill that no longer exists.
        failedBillIds.addAll(missingBillIds);

        // 步骤3：逐组处理校验和收集结果
        List<RePriceInfo> toUpdate = new ArrayList<>();
        // Each map is keyed by the couple key and uses insertion order, so the output lists follow
        // the order in which pairs first appear in the task parameters.
        Map<String, Set<String>> successSupNos = new LinkedHashMap<>();
        Map<String, Set<String>> successDemNos = new LinkedHashMap<>();
        Map<String, Set<Integer>> successSeqs = new LinkedHashMap<>();
        Map<String, String[]> billFailByCouple = new LinkedHashMap<>();
        Map<String, String[]> entryFailByKey = new LinkedHashMap<>();

        for (RePriceInfo priceInfo : priceInfoList) {
            boolean allSuccess = checkPriceInfoNotFailed(priceInfo, failedEntryIds, failedBillIds);
            Set<String> supNos = collectSupBillNos(priceInfo, billIdToNo);
            Set<String> demNos = collectDemBillNos(priceInfo, billIdToNo);
            // Both sets are TreeSets, so the key is sorted and stable: supply {S2,S1} and demand
            // {D1} always give "[S1, S2]|[D1]", however the bills were ordered.
            String coupleKey = supNos + "|" + demNos;

            if (allSuccess) {
                // A successful group with priceDetailId 0 is left out of the update and so never
                // appears in the success list.
                if (priceInfo.getPriceDetailId() != 0) {
                    toUpdate.add(priceInfo);
                }
            } else {
                // Only the first failing group for a pair is examined for a bill-level cause.
                // Later groups with the same bill pair do not add their causes to this row.
                if (!billFailByCouple.containsKey(coupleKey)) {
                    String billFailCause = getPriceInfoBillFailCause(priceInfo, billFailResults);
                    // Causes reported in the results take priority; the "bill does not exist" text
                    // is used only when no result names these bills and one of them is missing.
                    if (billFailCause == null && containsAnyBill(priceInfo, missingBillIds)) {
                        billFailCause = FormLang.curBillNotExist();
                    }
                    // A group that failed only at entry level has no bill-level cause, so it
                    // appears only through the entry-fail rows built next.
                    if (billFailCause != null) {
                        billFailByCouple.put(coupleKey, new String[]{
                                String.join("\n", supNos),
                                String.join("\n", demNos),
                                billFailCause});
                    }
                }
                // This runs for every failed group, even one already recorded as a bill failure.
                // It adds a row only when an entry-level cause matches and a row number can be
                // found.
                buildEntryFailByPriceInfo(priceInfo, entryFailResults, supNos, demNos, entryFailByKey, vbillMapping);
            }
        }

        // 批量更新价格和虚拟收货单
        Map<String, Map<Long, Set<Long>>> successUpdateBillInfo = new HashMap<>(16);
        if (!toUpdate.isEmpty()) {
            // 从第一个成功回调结果中提取成本核算修改时间（modifyTime）
            Date costModifyTime = null;
            // The cost modify time comes from the first SUCCESS result with a non-empty modifyTime
            // in "yyyy-MM-dd HH:mm:ss" form. If no such result exists it stays null. A parse error
            // is rethrown unchecked, which ends the callback before the task log is written.
            for (GroupedExecuteResult gr : resultList) {
                if ("SUCCESS".equals(gr.status) && gr.modifyTime != null && !gr.modifyTime.isEmpty()) {
                    try {
                        costModifyTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(gr.modifyTime);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                }
            }

            successUpdateBillInfo = UpdateInnerPriceHelper.batchUpdatePriceAndVBill(toUpdate, costModifyTime);

            // 收集成功更新的单据和行号
            for (RePriceInfo priceInfo : toUpdate) {
                // Only groups that the batch update reports as changed are counted as successes. A
                // group that passed every check but was not updated yields no row in any list.
                boolean hasUpdated = UpdateInnerPriceHelper.isHasUpdated(priceInfo, successUpdateBillInfo);
                if (hasUpdated) {
                    Set<String> supNos = collectSupBillNos(priceInfo, billIdToNo);
                    Set<String> demNos = collectDemBillNos(priceInfo, billIdToNo);
                    String coupleKey = supNos + "|" + demNos;

                    successSupNos.putIfAbsent(coupleKey, supNos);
                    successDemNos.putIfAbsent(coupleKey, demNos);

                    // A seq of -1 means none of the group's entry ids had a row number, so the
                    // group adds its bill numbers without any row suffix.
                    int seq = getPriceInfoSeq(priceInfo, vbillMapping.entryIdToSeq);
                    if (seq >= 0) {
                        // The TreeSet keeps row numbers sorted and unique, which formatSeqRange
                        // needs in order to merge runs.
                        successSeqs.computeIfAbsent(coupleKey, k -> new TreeSet<>()).add(seq);
                    }
                }
            }
        }

        // 组装成功列表
        List<Map<String, String>> confirmSuccessList = new ArrayList<>(16);
        // Both maps get a value under every key in the same step, so the union holds the same keys
        // as either map, in first-seen order.
        Set<String> allSuccessKeys = new LinkedHashSet<>(successSupNos.keySet());
        allSuccessKeys.addAll(successDemNos.keySet());

        for (String coupleKey : allSuccessKeys) {
            Set<String> supNos = successSupNos.getOrDefault(coupleKey, Collections.<String>emptySet());
            Set<String> demNos = successDemNos.getOrDefault(coupleKey, Collections.<String>emptySet());
            Set<Integer> seqs = successSeqs.getOrDefault(coupleKey, new TreeSet<Integer>());

            // One row-range suffix is shared by every bill in the pair. For example, seqs
            // {1,2,3,5} and supply numbers S1 and S2 give "S1 <rowNo>1-3,5" and "S2 <rowNo>1-3,5"
            // on separate lines.
            String seqRange = seqs.isEmpty() ? "" : " " + FormLang.rowNoField() + formatSeqRange(seqs);

            StringBuilder supInfo = new StringBuilder();
            for (String no : supNos) {
                if (supInfo.length() > 0) supInfo.append("\n");
                supInfo.append(no).append(seqRange);
            }

            StringBuilder demInfo = new StringBuilder();
            for (String no : demNos) {
                if (demInfo.length() > 0) demInfo.append("\n");
                demInfo.append(no).append(seqRange);
            }

            Map<String, String> item = new HashMap<>(4);
            item.put("supNo", supInfo.toString());
            item.put("demNo", demInfo.toString());
            item.put("status", "1");
            confirmSuccessList.add(item);
        }

        // 组装confirmBillFailList
        List<Map<String, String>> confirmBillFailList = new ArrayList<>(16);
        // Rows keep the first-seen order of their bill pairs, and each holds the joined supply
        // numbers, the joined demand numbers and the cause, in the order they were stored.
        for (String[] item : billFailByCouple.values()) {
            Map<String, String> failItem = new HashMap<>(4);
            failItem.put("supNo", item[0]);
            failItem.put("demNo", item[1]);
            failItem.put("failCause", item[2]);
            confirmBillFailList.add(failItem);
        }

        // 组装confirmEntryFailList
        List<Map<String, String>> confirmEntryFailList = new ArrayList<>(16);
        for (String[] item : entryFailByKey.values()) {
            Map<String, String> failItem = new HashMap<>(4);
            failItem.put("supNo", item[0]);
            failItem.put("demNo", item[1]);
            failItem.put("failCause", item[2]);
            confirmEntryFailList.add(failItem);
        }

        // 追加写入任务日志并更新状态
        appendAndUpdateTaskLog(taskLogId, confirmSuccessList, confirmBillFailList, confirmEntryFailList);

        // 触发虚单更新事件
        UpdateInnerPriceHelper.triggerVBillUpdateEvent(successUpdateBillInfo);
    }

    /**
     * Groups every supply and demand bill id by the entity type held at position 0 of its info
     * list, so that each type needs only one query. Info lists with fewer than three elements and
     * zero ids are skipped. Position 1 is cast straight to Number here.
     */
    private static VBillMapping getvBillMapping(List<RePriceInfo> priceInfoList) {
        // 从所有供需单组中收集billIds按单据类型分组（含虚单）
        Map<String, Set<Long>> billIdsByEntity = new HashMap<>();
        for (RePriceInfo pi : priceInfoList) {
            for (RePriceBillInfo bill : pi.getSupBills()) {
                List<Object> info = bill.getSupinfo();
                if (info == null || info.size() < 3) continue;
                String entityType = String.valueOf(info.get(0));
                long billId = ((Number) info.get(1)).longValue();
                if (billId == 0) continue;
                billIdsByEntity.computeIfAbsent(entityType, k -> new HashSet<>()).add(billId);
            }
            for (RePriceBillInfo bill : pi.getDemBills()) {
                List<Object> info = bill.getDeminfo();
                if (info == null || info.size() < 3) continue;
                String entityType = String.valueOf(info.get(0));
                long billId = ((Number) info.get(1)).longValue();
                if (billId == 0) continue;
                billIdsByEntity.computeIfAbsent(entityType, k -> new HashSet<>()).add(billId);
            }
        }
        VBillMapping vbillMapping = queryVBillMapping(billIdsByEntity);
        return vbillMapping;
    }

    /**
     * 追加写入任务日志confirmXxx列表，综合判断任务状态：全部成功=C，全部失败=F，部分成功=P
     */
    @SuppressWarnings("unchecked")
    public static void appendAndUpdateTaskLog(long taskLogId,
                                              List<Map<String, String>> confirmSuccessList,
                                              List<Map<String, String>> confirmBillFailList,
                                              List<Map<String, String>> confirmEntryFailList) {
        // The log is read again here so that rows from earlier calls can be kept. If the log or
        // its tag is absent, the method starts from an empty detail object.
        DynamicObject taskLog = SettleTaskLogHelper.getTaskLog(taskLogId);
        String existingTag = taskLog != null ? taskLog.getString("taskexecuteinfo_tag") : null;

        JSONObject resultDetail;
        if (existingTag != null && !existingTag.isEmpty()) {
            resultDetail = JSONObject.parseObject(existingTag);
        } else {
            resultDetail = null;
        }
        if (resultDetail == null) {
            // The true flag makes fastjson keep keys in insertion order, so the three lists are
            // written in a fixed order.
            resultDetail = new JSONObject(true);
        }

        // 追加 confirmSuccessList
        JSONArray existingSuccess = resultDetail.getJSONArray("confirmSuccessList");
        if (existingSuccess == null) existingSuccess = new JSONArray();
        existingSuccess.addAll(confirmSuccessList);
        resultDetail.put("confirmSuccessList", existingSuccess);

        // 追加 confirmBillFailList
        JSONArray existingBillFail = resultDetail.getJSONArray("confirmBillFailList");
        if (existingBillFail == null) existingBillFail = new JSONArray();
        existingBillFail.addAll(confirmBillFailList);
        resultDetail.put("confirmBillFailList", existingBillFail);

        // 追加 confirmEntryFailList
        JSONArray existingEntryFail = resultDetail.getJSONArray("confirmEntryFailList");
        if (existingEntryFail == null) existingEntryFail = new JSONArray();
        existingEntryFail.addAll(confirmEntryFailList);
        resultDetail.put("confirmEntryFailList", existingEntryFail);

        // 综合判断：全部成功=C，全部失败=F，部分成功=P
        boolean hasSuccess = existingSuccess != null && !existingSuccess.isEmpty();
        boolean hasFail = (existingBillFail != null && !existingBillFail.isEmpty()) ||
                (existingEntryFail != null && !existingEntryFail.isEmpty());

        String taskStatus;
        if (!hasFail) {
            taskStatus = "C";
        } else if (!hasSuccess) {
            taskStatus = "F";
        } else {
            taskStatus = "P";
        }

        // 统计成功/失败的单据数
        Set<String> successBillNos = new HashSet<>();
        Set<String> failBillNos = new HashSet<>();
        for (int i = 0; i < existingSuccess.size(); i++) {
            JSONObject item = existingSuccess.getJSONObject(i);
            OrgSettlePriceHelper.collectBillNosFromDisplay(successBillNos, item.getString("supNo"));
            OrgSettlePriceHelper.collectBillNosFromDisplay(successBillNos, item.getString("demNo"));
        }
        for (int i = 0; i < existingBillFail.size(); i++) {
            JSONObject item = existingBillFail.getJSONObject(i);
            OrgSettlePriceHelper.collectBillNosFromDisplay(failBillNos, item.getString("supNo"));
            OrgSettlePriceHelper.collectBillNosFromDisplay(failBillNos, item.getString("demNo"));
        }
        for (int i = 0; i < existingEntryFail.size(); i++) {
            JSONObject item = existingEntryFail.getJSONObject(i);
            OrgSettlePriceHelper.collectBillNosFromDisplay(failBillNos, item.getString("supNo"));
            OrgSettlePriceHelper.collectBillNosFromDisplay(failBillNos, item.getString("demNo"));
        }
        String executeInfo = FormLang.confirmResultSummary(successBillNos.size(), failBillNos.size());

        // Writes the status, the count summary and the whole merged JSON detail back in one
        // update.
        SettleTaskLogHelper.updateTaskLog(taskLogId, taskStatus, executeInfo, resultDetail.toJSONString());
    }
    
    // ==================== 内部类 ====================
    
    /**
     * 单条执行结果：状态、错误信息及涉及的billIds/entryIds
     */
    private static class GroupedExecuteResult {
        /**
         * Holds the raw status string. processExecuteResults treats anything other than "SUCCESS"
         * as a failure.
         */
        String status;
        String errorCode;
        String errorMessage;
        String suggestion;
        /**
         * billIds and entryIds stay null when the result carries no array under that key, and
         * every reader checks for null first.
         */
        Set<Long> billIds;
        Set<Long> entryIds;
        /**
         * Kept as text and parsed with the pattern "yyyy-MM-dd HH:mm:ss" only when building the
         * price update.
         */
        String modifyTime;
    }
    
    /**
     * Both maps are filled by queryVBillMapping: billIdToNo from bill header rows and entryIdToSeq
     * from their entry rows. Entry ids of every entity type share one map.
     */
    public static class VBillMapping {
        public final Map<Long, String> billIdToNo = new HashMap<>(16);
        public final Map<Long, Integer> entryIdToSeq = new HashMap<>(16);
    }

    // ==================== 内部工具方法 ====================

    /**
     * 收集不存在的单据billId（如虚单已删除）
     * billId有值但billIdToNo中无映射=单据已不存在
     */
    private static Set<Long> collectMissingBillIds(List<RePriceInfo> priceInfoList, Map<Long, String> billIdToNo) {
        // Any nonzero supply or demand bill id that the query did not return is added here. Zero
        // ids are never added, so containsAnyBill cannot match an unreadable id.
        Set<Long> missingBillIds = new HashSet<>(4);
        for (RePriceInfo pi : priceInfoList) {
            for (RePriceBillInfo bill : pi.getSupBills()) {
                long billId = getBillIdFromBillInfo(bill, true);
                if (billId != 0 && !billIdToNo.containsKey(billId)) {
                    missingBillIds.add(billId);
                }
            }
            for (RePriceBillInfo bill : pi.getDemBills()) {
                long billId = getBillIdFromBillInfo(bill, false);
                if (billId != 0 && !billIdToNo.containsKey(billId)) {
                    missingBillIds.add(billId);
                }
            }
        }
        if (!missingBillIds.isEmpty()) {
            logger.info("虚单不存在, missingBillIds={}", missingBillIds);
        }
        return missingBillIds;
    }

    /**
     * Returns true as soon as one supply or demand bill id of the group is in the set. Unreadable
     * infos give 0, which the missing-bill set never holds.
     */
    private static boolean containsAnyBill(RePriceInfo priceInfo, Set<Long> billIds) {
        for (RePriceBillInfo bill : priceInfo.getSupBills()) {
            if (billIds.contains(getBillIdFromBillInfo(bill, true))) {
                return true;
            }
        }
        for (RePriceBillInfo bill : priceInfo.getDemBills()) {
            if (billIds.contains(getBillIdFromBillInfo(bill, false))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验询价明细的供需单是否成功（不在failedEntryIds/failedBillIds中）
     */
    private static boolean checkPriceInfoNotFailed(RePriceInfo priceInfo, Set<Long> failedEntryIds, Set<Long> failedBillIds) {
        // Rejects the group if any supply or demand bill id is in the bill-level set or any entry
        // id is in the entry-level set. Zero ids are ignored, and info lists shorter than three
        // elements are skipped, so they cannot fail a group.
        for (RePriceBillInfo bill : priceInfo.getSupBills()) {
            List<Object> info = bill.getSupinfo();
            if (info == null || info.size() < 3) continue;
            long billId = ((Number) info.get(1)).longValue();
            long entryId = ((Number) info.get(2)).longValue();
            if ((billId != 0 && failedBillIds.contains(billId)) || (entryId != 0 && failedEntryIds.contains(entryId))) {
                return false;
            }
        }
        for (RePriceBillInfo bill : priceInfo.getDemBills()) {
            List<Object> info = bill.getDeminfo();
            if (info == null || info.size() < 3) continue;
            long billId = ((Number) info.get(1)).longValue();
            long entryId = ((Number) info.get(2)).longValue();
            if ((billId != 0 && failedBillIds.contains(billId)) || (entryId != 0 && failedEntryIds.contains(entryId))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 从RePriceBillInfo中提取entryId（supinfo/deminfo的第3个元素：billEntryId）
     */
    private static long getEntryIdFromBillInfo(RePriceBillInfo billInfo, boolean isSupply) {
        // Returns 0 for a short list or a non-numeric value, and every caller reads 0 as "no
        // entry".
        List<Object> info = isSupply ? billInfo.getSupinfo() : billInfo.getDeminfo();
        if (info == null || info.size() < 3) {
            return 0;
        }
        Object entryIdObj = info.get(2);
        if (entryIdObj instanceof Number) {
            return ((Number) entryIdObj).longValue();
        }
        return 0;
    }

    /**
     * 从RePriceBillInfo中提取billId（supinfo/deminfo的第2个元素）
     */
    private static long getBillIdFromBillInfo(RePriceBillInfo billInfo, boolean isSupply) {
        // Needs only two elements, and returns 0 for a short list or a non-numeric value, which
        // callers read as "no bill".
        List<Object> info = isSupply ? billInfo.getSupinfo() : billInfo.getDeminfo();
        if (info == null || info.size() < 2) {
            return 0;
        }
        Object billIdObj = info.get(1);
        if (billIdObj instanceof Number) {
            return ((Number) billIdObj).longValue();
        }
        return 0;
    }

    /**
     * 批量查询billId→(billno, billentryId→seq)映射
     * 按单据类型分组查询，每种类型一次query
     *
     * @param billIdsByEntity key=entityType, value=billIds set
     * @return VBillMapping 包含billId→billno映射和entryId→seq映射
     */
    public static VBillMapping queryVBillMapping(Map<String, Set<Long>> billIdsByEntity) {
        VBillMapping mapping = new VBillMapping();
        for (Map.Entry<String, Set<Long>> entry : billIdsByEntity.entrySet()) {
            String entityType = entry.getKey();
            Set<Long> billIds = entry.getValue();
            if (billIds.isEmpty()) continue;

            // The query returns one row for each entry of a bill, so the same bill number is
            // stored again once per entry. Ids that the query does not return stay out of
            // billIdToNo, and the caller later treats them as missing bills.
            DynamicObjectCollection results = QueryServiceHelper.query(
                    entityType,
                    "id,billno,billentry.id as entryId,billentry.seq as entrySeq",
                    new QFilter[]{new QFilter("id", "in", billIds)}
            );
            if (results != null) {
                for (DynamicObject row : results) {
                    mapping.billIdToNo.put(row.getLong("id"), row.getString("billno"));
                    long entryId = row.getLong("entryId");
                    // Rows with a zero entry id add only the bill number and no row number.
                    if (entryId != 0) {
                        mapping.entryIdToSeq.put(entryId, row.getInt("entrySeq"));
                    }
                }
            }
        }
        return mapping;
    }

    /**
     * 收集RePriceInfo中供应单据编号（查询不到编号时用billId兜底）
     */
    public static Set<String> collectSupBillNos(RePriceInfo priceInfo, Map<Long, String> billIdToNo) {
        // The TreeSet sorts and removes duplicates, which keeps couple keys stable. When a bill
        // has no number, its id in text form is used instead, so missing bills can still be shown.
        Set<String> nos = new TreeSet<>();
        for (RePriceBillInfo supBill : priceInfo.getSupBills()) {
            long billId = getBillIdFromBillInfo(supBill, true);
            if (billId != 0) {
                String no = billIdToNo.get(billId);
                nos.add(no != null ? no : String.valueOf(billId));
            }
        }
        return nos;
    }

    /**
     * 收集RePriceInfo中需求单据编号（查询不到编号时用billId兜底）
     */
    public static Set<String> collectDemBillNos(RePriceInfo priceInfo, Map<Long, String> billIdToNo) {
        // Demand-side counterpart of collectSupBillNos, with the same sorting and fallback to the
        // id.
        Set<String> nos = new TreeSet<>();
        for (RePriceBillInfo demBill : priceInfo.getDemBills()) {
            long billId = getBillIdFromBillInfo(demBill, false);
            if (billId != 0) {
                String no = billIdToNo.get(billId);
                nos.add(no != null ? no : String.valueOf(billId));
            }
        }
        return nos;
    }

    /**
     * 从RePriceInfo的supinfo/deminfo中按顺序查找entryId，返回第一个查得的seq，查不到返回-1
     */
    public static int getPriceInfoSeq(RePriceInfo priceInfo, Map<Long, Integer> entryIdToSeq) {
        // Supply bills are searched before demand bills, and the first entry id with a known row
        // number wins, so each group yields at most one seq.
        for (RePriceBillInfo supBill : priceInfo.getSupBills()) {
            long entryId = getEntryIdFromBillInfo(supBill, true);
            if (entryId != 0) {
                Integer seq = entryIdToSeq.get(entryId);
                if (seq != null) return seq;
            }
        }
        for (RePriceBillInfo demBill : priceInfo.getDemBills()) {
            long entryId = getEntryIdFromBillInfo(demBill, false);
            if (entryId != 0) {
                Integer seq = entryIdToSeq.get(entryId);
                if (seq != null) return seq;
            }
        }
        return -1;
    }
    
    /**
     * 获取RePriceInfo的单据级失败原因（按供需单billId匹配失败结果的billIds）
     */
    private static String getPriceInfoBillFailCause(RePriceInfo priceInfo, List<GroupedExecuteResult> billFailResults) {
        // The LinkedHashSet removes repeated messages and keeps first-seen order. For example, two
        // matching results with messages X and Y give the cause "X\nY".
        Set<String> causes = new LinkedHashSet<>();
        for (GroupedExecuteResult failResult : billFailResults) {
            if (failResult.billIds == null) continue;
            // The break stops the search after the first matching bill on each side, so each
            // result adds its message at most once per side.
            for (RePriceBillInfo supBill : priceInfo.getSupBills()) {
                long billId = getBillIdFromBillInfo(supBill, true);
                if (billId != 0 && failResult.billIds.contains(billId)) {
                    causes.add(failResult.errorMessage);
                    break;
                }
            }
            for (RePriceBillInfo demBill : priceInfo.getDemBills()) {
                long billId = getBillIdFromBillInfo(demBill, false);
                if (billId != 0 && failResult.billIds.contains(billId)) {
                    causes.add(failResult.errorMessage);
                    break;
                }
            }
        }
        return causes.isEmpty() ? null : String.join("\n", causes);
    }

    /**
     * 构建entryFail条目：一个RePriceInfo对应一个seq，failCause取其所有失败行项的错误
     */
    private static void buildEntryFailByPriceInfo(RePriceInfo priceInfo, List<GroupedExecuteResult> entryFailResults,
                                                    Set<String> supNos, Set<String> demNos,
                                                    Map<String, String[]> entryFailByKey,
                                                    VBillMapping vbillMapping) {
        // A group whose entries have no known row number produces no entry-fail row, even when a
        // cause exists.
        int seq = getPriceInfoSeq(priceInfo, vbillMapping.entryIdToSeq);
        if (seq < 0) return;

        Set<String> causes = new LinkedHashSet<>();
        for (GroupedExecuteResult failResult : entryFailResults) {
            if (failResult.entryIds == null) continue;
            for (RePriceBillInfo supBill : priceInfo.getSupBills()) {
                long entryId = getEntryIdFromBillInfo(supBill, true);
                if (entryId != 0 && failResult.entryIds.contains(entryId)) {
                    causes.add(failResult.errorMessage);
                    break;
                }
            }
            for (RePriceBillInfo demBill : priceInfo.getDemBills()) {
                long entryId = getEntryIdFromBillInfo(demBill, false);
                if (entryId != 0 && failResult.entryIds.contains(entryId)) {
                    causes.add(failResult.errorMessage);
                    break;
                }
            }
        }
        if (causes.isEmpty()) return;

        // The row number is part of the key, so different rows of one bill pair get separate rows.
        // A later group with the same key replaces the earlier one through put.
        String key = supNos + "|" + demNos + "|" + seq;
        StringBuilder supDisplay = new StringBuilder();
        for (String no : supNos) {
            if (supDisplay.length() > 0) supDisplay.append("\n");
            // Each bill number gets this group's single row number. For example, supply S1 and seq
            // 4 give "S1 <rowNo>4".
            supDisplay.append(no).append(" ").append(FormLang.rowNoField()).append(seq);
        }
        StringBuilder demDisplay = new StringBuilder();
        for (String no : demNos) {
            if (demDisplay.length() > 0) demDisplay.append("\n");
            demDisplay.append(no).append(" ").append(FormLang.rowNoField()).append(seq);
        }
        entryFailByKey.put(key, new String[]{supDisplay.toString(), demDisplay.toString(), String.join("\n", causes)});
    }

    /**
     * 格式化行号范围：1,3,5-7,9
     */
    public static String formatSeqRange(Set<Integer> seqs) {
        // Iteration order is taken as sorted order, which holds for the TreeSet passed by the
        // caller. Trace for {1,3,5,6,7,9}: 1 closes as "1", 3 closes as "3", 5 extends to 7, and 9
        // starts a new run, which is flushed after the loop, giving "1,3,5-7,9".
        if (seqs == null || seqs.isEmpty()) {
            return "";
        }
        List<Integer> sorted = new ArrayList<>(seqs);
        StringBuilder sb = new StringBuilder();
        int start = sorted.get(0), end = sorted.get(0);
        for (int i = 1; i < sorted.size(); i++) {
            // The Integer is unboxed against the int end + 1, so this compares values, not
            // references.
            if (sorted.get(i) == end + 1) {
                end = sorted.get(i);
            } else {
                if (sb.length() > 0) sb.append(",");
                sb.append(start == end ? String.valueOf(start) : start + "-" + end);
                start = sorted.get(i);
                end = sorted.get(i);
            }
        }
        // The final run is still open when the loop ends, so it is added here. A single element
        // yields just that number.
        if (sb.length() > 0) sb.append(",");
        sb.append(start == end ? String.valueOf(start) : start + "-" + end);
        return sb.toString();
    }
    
    /**
     * 解析执行结果JSONArray为结果列表
     * 每项为一条result，内含billIds/entryIds数组
     */
    private static List<GroupedExecuteResult> parseExecuteResults(JSONArray executeResults) {
        // Null array items are skipped, so the list can be shorter than the input array.
        List<GroupedExecuteResult> resultList = new ArrayList<>(executeResults.size());
        for (int i = 0; i < executeResults.size(); i++) {
            JSONObject item = executeResults.getJSONObject(i);
            if (item == null) continue;
            GroupedExecuteResult gr = new GroupedExecuteResult();
            gr.status = item.getString("status");
            gr.errorCode = item.getString("errorCode");
            gr.errorMessage = item.getString("errorMessage");
            gr.suggestion = item.getString("suggestion");
            gr.modifyTime = item.getString("modifyTime");

            JSONArray billIdsArr = item.getJSONArray("billIds");
            if (billIdsArr != null) {
                gr.billIds = new HashSet<>(billIdsArr.size());
                for (int j = 0; j < billIdsArr.size(); j++) {
                    gr.billIds.add(billIdsArr.getLong(j));
                }
            }
            JSONArray entryIdsArr = item.getJSONArray("entryIds");
            if (entryIdsArr != null) {
                gr.entryIds = new HashSet<>(entryIdsArr.size());
                for (int j = 0; j < entryIdsArr.size(); j++) {
                    gr.entryIds.add(entryIdsArr.getLong(j));
                }
            }
            resultList.add(gr);
        }
        return resultList;
    }

}
