/*
 * Confirms settlement prices for batches of matched supply and demand rows. Callers split rows by
 * their old price source into an actual-cost group ("acp") and all others, collect RePriceInfo for
 * each group with one of the two collectors, and hand both groups to executeConfirmTransaction.
 * Inside one requiresNew transaction, the actual-cost group gets a task log and a registered
 * ActualCostPriceECService keyed by that log id. The other group gets a task log and a direct cost
 * update call, fed with per-entity bill data filtered through a field whitelist. Both logs are
 * saved last. The only shared state is the static logger.
 */
package kd.scmc.ism.model.batexec.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.mservice.cal.CostRecordCostUpdateServiceHelper;
import kd.scmc.ism.business.helper.SettleTaskLogHelper;
import kd.scmc.ism.common.entity.CoupleInfo;
import kd.scmc.ism.common.entity.RePriceBillInfo;
import kd.scmc.ism.common.entity.RePriceInfo;
import kd.scmc.ism.common.entity.SettlePriceValidateResult;
import kd.scmc.ism.common.entity.VBillInfo;
import kd.scmc.ism.common.model.entity.SettlePriceRowInfo;
import kd.scmc.ism.model.batexec.handle.IBizExecutor;

/**
 * 组织间结算取价相关操作的通用抽象方法
 */
public abstract class AbstractSettlePriceExecutor implements IBizExecutor<List<SettlePriceRowInfo>, SettlePriceValidateResult> {

    private static final Log logger = LogFactory.getLog(AbstractSettlePriceExecutor.class);

    /**
     * Concatenates the inner lists in their given order and keeps duplicate rows; the result is a
     * new list, so the input lists are not changed.
     */
    protected static List<SettlePriceRowInfo> flatten(
            List<List<SettlePriceRowInfo>> elements) {
        List<SettlePriceRowInfo> flattened = new ArrayList<>();

        for (List<SettlePriceRowInfo> element : elements) {
            flattened.addAll(element);
        }
        return flattened;
    }

    // 根据价格来源拆分 passedRows 为实际成本和非实际成本两组
    protected static void splitByPriceSource(List<CoupleInfo> passedRows,
            List<CoupleInfo> actualCostRows, List<CoupleInfo> nonActualCostRows) {
        for (CoupleInfo passedRow : passedRows) {
            // Only the exact value "acp" selects the actual-cost group; null or any other value
            // sends the row to nonActualCostRows. The rows are appended to the caller's lists,
            // which are not cleared first.
            String priceSrc = (String) passedRow.getRowInfo().getRow().get("settlepricesrc_old");
            if ("acp".equals(priceSrc))
                actualCostRows.add(passedRow);
            else {
                nonActualCostRows.add(passedRow);
            }
        }
    }

    /**
     * 在独立事务（requiresNew）中执行确认操作：通过 SettleTaskLogHelper 创建任务日志，
     * 以及在实际成本分支触发 ECService 异步任务。
     *
     * @param batchId                       批次ID
     * @param actualCostRows                实际成本价格来源的行
     * @param nonActualCostRows             非实际成本价格来源的行
     * @param actualExclusiveBillMap        实际成本对应的排他锁单据映射
     * @param nonActualBillMap              非实际成本对应的排他锁单据映射
     * @param priceInfoCollector            从行中收集RePriceInfo的方法
     * @param fieldMappings                组织间结算单据字段映射（用于非实际成本路径收集费用数据）
     */
    protected static void executeConfirmTransaction(Long batchId,
                                                    List<CoupleInfo> actualCostRows,
                                                    List<CoupleInfo> nonActualCostRows,
                                                    Map<Long, String> actualExclusiveBillMap,
                                                    Map<Long, String> nonActualBillMap,
                                                    Function<List<CoupleInfo>, List<RePriceInfo>> priceInfoCollector,
                                                    Map<String, Set<String>> fieldMappings) {
        // requiresNew commits or rolls back the task logs apart from the caller's transaction, and
        // every exception is rolled back and logged below, then passed on to the caller.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<DynamicObject> taskLogs = new ArrayList<DynamicObject>(16);

                // 1. 实际成本：创建任务日志 + 触发 ECService
                if (!actualCostRows.isEmpty()) {
                    // The collector may drop rows that have no price detail, so priceInfoList can
                    // be shorter than actualCostRows; taskInfo is still built from all the rows.
                    List<RePriceInfo> priceInfoList = priceInfoCollector.apply(actualCostRows);
                    String taskInfo = AbstractSettlePriceExecutor.buildTaskInfo(actualCostRows);
                    String taskParamJson = JSONObject.toJSONString(priceInfoList);
                    String lockBillsJson = JSONObject.toJSONString(actualExclusiveBillMap);
                    // The id is generated before the log is created so that the same value can be
                    // put into the CommonParam below, which links the registered EC service to
                    // this task log.
                    long taskLogId = DB.genLongId("ism_tasklog");
                    DynamicObject taskLog = SettleTaskLogHelper.createTaskLog(batchId, taskLogId, "2", taskInfo, taskParamJson, lockBillsJson);
                    taskLogs.add(taskLog);

                    // 发起分布式事务，注册实际成本价的ECService
                    CommonParam param = new CommonParam();
                    param.put("taskLogId", String.valueOf(taskLogId));
                    logger.info("组织间结算取价确认-实际成本价发起分布式事务, batchId={}, taskLogId={}", batchId, taskLogId);
                    // A new distributed session on the scm route is begun before the service is
                    // registered; the only parameter the service receives is the taskLogId string.
                    ECGlobalSession.begin("ism_acpbatchupdate", DBRoute.of("scm"), Propagation.REQUIRES_NEW);
                    ECGlobalSession.register("scmc", "ism", "ActualCostPriceECService", param, null, (String) null);
                }

                // 2. 非实际成本：创建任务日志 + 调用组织间结算成本更新接口
                if (!nonActualCostRows.isEmpty()) {
                    // The same collector is used for both groups, so the non-actual path parses or
                    // reads its price info exactly as the actual-cost path does.
                    List<RePriceInfo> nonActualPriceInfoList = priceInfoCollector.apply(nonActualCostRows);
                    String taskInfo = AbstractSettlePriceExecutor.buildTaskInfo(nonActualCostRows);
                    String taskParamJson = JSONObject.toJSONString(nonActualPriceInfoList);
                    String lockBillsJson = JSONObject.toJSONString(nonActualBillMap);
                    long taskLogId = DB.genLongId("ism_tasklog");
                    DynamicObject taskLog = SettleTaskLogHelper.createTaskLog(batchId, taskLogId, "0", taskInfo, taskParamJson, lockBillsJson);
                    taskLogs.add(taskLog);

                    // The timestamp is taken once and passed together with the taskLogId, so the
                    // cost update call can be tied to this log and moment.
                    long timestamp = System.currentTimeMillis();
                    // 从 priceInfoList 构建 executeData（直接从RePriceInfo.supBills/demBills.fields解析）
                    Map<String, List<Map<String, Object>>> executeData = buildExecuteDataFromPriceInfo(
                            nonActualPriceInfoList, fieldMappings);
                    logger.info("调用组织间结算成本更新接口，batchId={}, taskLogId={}, timestamp={}, executeData={}",
                            batchId, taskLogId, timestamp, executeData);
                    CostRecordCostUpdateServiceHelper costUpdateHelper = new CostRecordCostUpdateServiceHelper();
                    // This runs before the logs are saved at the end; if it throws, the catch
                    // block rolls back the transaction and no task log from either branch is
                    // persisted.
                    costUpdateHelper.updateCostRecordCostByIsm(taskLogId, timestamp, executeData);
                }

                // 开启异步执行，设置异步标识
                ECGlobalSession.setAsync(true);
                
                // 3. 在独立事务内保存任务日志
                DynamicObject[] taskLogArray = taskLogs.toArray(new DynamicObject[0]);
                // When both row groups are empty, this saves an empty array and neither the EC
                // service nor the cost update is called.
                SaveServiceHelper.save(taskLogArray);
            } catch (Exception e) {
                // Failure is rolled back, logged and rethrown to the caller.
                tx.markRollback();
                logger.error("组织间结算取价确认失败:", e);
                // RuntimeExceptions are rethrown unchanged and checked exceptions are wrapped, so
                // callers see only unchecked failures, after the rollback mark and the error log.
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 从结果行的priceinfo_tag文本字段解析结算价格信息
     * @param rows 待处理的结算数据行列表
     * @return 收集到的结算价格详细信息列表
     */
    static List<RePriceInfo> collectPriceInfoList(List<CoupleInfo> rows) {
        // A row is skipped when priceinfo_tag is null or empty, or when the parsed detail id is 0.
        // For example, three rows, one with an empty tag and one whose JSON has priceDetailId 0,
        // give a list of one entry. Malformed JSON makes fastjson throw, and the exception
        // propagates.
        List<RePriceInfo> list = new ArrayList<RePriceInfo>(rows.size());
        for (CoupleInfo couple : rows) {
            String priceInfoTag = (String) couple.getRowInfo().getRow().get("priceinfo_tag");
            if (StringUtils.isEmpty(priceInfoTag)) {
                continue;
            }
            RePriceInfo info = JSONObject.parseObject(priceInfoTag, RePriceInfo.class);
            if (info != null && info.getPriceDetailId() != 0L) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * 从暂存的CoupleInfo.getRePriceInfo()中收集结算价格信息
     */
    static List<RePriceInfo> collectPriceInfoListFromMemory(List<CoupleInfo> rows) {
        // Applies the same filter as collectPriceInfoList but reads the RePriceInfo already held
        // on each CoupleInfo instead of parsing JSON.
        List<RePriceInfo> list = new ArrayList<RePriceInfo>(rows.size());
        for (CoupleInfo couple : rows) {
            RePriceInfo info = couple.getRePriceInfo();
            if (info != null && info.getPriceDetailId() != 0L) {
                list.add(info);
            }
        }
        return list;
    }

    // 构建任务信息（供应方单据编号 + 需求方单据编号）
    static String buildTaskInfo(List<CoupleInfo> rows) {
        // The sets remove repeated bill numbers across rows, so a bill shared by several couples
        // is listed once; the order follows the HashSet, not the row order.
        Set<String> supBillNos = new HashSet<String>(8);
        Set<String> demBillNos = new HashSet<String>(8);
        for (CoupleInfo couple : rows) {
            // Null couples and bills without a number are skipped rather than added as null
            // entries.
            if (couple == null)
                continue;
            for (VBillInfo b : couple.supplyBills) {
                if (b.billNo != null)
                    supBillNos.add(b.billNo);
            }
            for (VBillInfo b : couple.demandBills) {
                if (b.billNo != null)
                    demBillNos.add(b.billNo);
            }
        }
        return SettleTaskLogHelper.buildTaskInfo(supBillNos, demBillNos);
    }

    // 从 CoupleInfo 中收集"单据ID→单据类型"映射
    static Map<Long, String> collectBillMap(List<CoupleInfo> rows) {
        Map<Long, String> billMap = new HashMap<Long, String>(16);
        for (CoupleInfo couple : rows) {
            for (VBillInfo bi : couple.getAllBills()) {
                // The first non-null type seen for a billId wins. For example, bill 7 seen first
                // as "A" and later as "B" maps to "A". A null type is skipped and does not block a
                // later non-null type for the same id.
                if (bi.billType != null && !billMap.containsKey(bi.billId)) {
                    billMap.put(bi.billId, bi.billType);
                }
            }
        }
        return billMap;
    }

    // 从 priceInfoList 中构建 executeData
    static Map<String, List<Map<String, Object>>> buildExecuteDataFromPriceInfo(
            List<RePriceInfo> priceInfoList,
            Map<String, Set<String>> fieldMappings) {

        // 收集 entryAmounts: entityType → billId → { entryId → { metaField → value } }
        Map<String, Map<Long, BillData>> entityBillMap = new HashMap<String, Map<Long, BillData>>(4);

        // Supply rows and demand rows go into the same entityBillMap, so a bill that appears on
        // both sides merges into one BillData, and a later entry with the same entryId replaces
        // the earlier field map.
        for (RePriceInfo info : priceInfoList) {
            // 遍历供应单据行
            for (RePriceBillInfo billInfo : info.getSupBills()) {
                collectFromBillInfo(
                        billInfo.getSupinfo(),     // [entityType, billId, entryId, ...]
                        billInfo.getFields(),      // { metaField → value }
                        entityBillMap, fieldMappings);
            }
            // 遍历需求单据行
            for (RePriceBillInfo billInfo : info.getDemBills()) {
                collectFromBillInfo(
                        billInfo.getDeminfo(),
                        billInfo.getFields(),
                        entityBillMap, fieldMappings);
            }
        }

        // 转换为 costupdate API 格式
        Map<String, List<Map<String, Object>>> executeData = new HashMap<String, List<Map<String, Object>>>(4);
        // Each BillData becomes a map holding billId and entryAmounts, grouped in a list per
        // entity type. Because BillData is created before any values are checked, a bill can
        // appear here with an empty entryAmounts.
        for (Map.Entry<String, Map<Long, BillData>> entityEntry : entityBillMap.entrySet()) {
            String entityType = entityEntry.getKey();
            List<Map<String, Object>> billDataList = new ArrayList<Map<String, Object>>(entityEntry.getValue().size());
            for (BillData billData : entityEntry.getValue().values()) {
                Map<String, Object> billMap = new HashMap<String, Object>(4);
                billMap.put("billId", billData.billId);
                billMap.put("entryAmounts", billData.entryAmounts);
                billDataList.add(billMap);
            }
            executeData.put(entityType, billDataList);
        }
        return executeData;
    }

    // 私有辅助方法：从单个单据行信息中提取字段值
    private static void collectFromBillInfo(
            List<Object> identifiers, // [entityType, billId, entryId, ...]
            Map<String, Object> fields, // { metaField: value }
            Map<String, Map<Long, BillData>> entityBillMap, // 累积结果
            Map<String, Set<String>> fieldMappings) { // 字段白名单

        // identifiers 格式: [entityType, billId, entryId, ...]
        if (identifiers == null || identifiers.size() < 3)
            return;
        // A row is ignored when its identifiers hold fewer than entity type, bill id and entry id,
        // or when it carries no field values.
        if (fields == null || fields.isEmpty())
            return;

        String entityType = String.valueOf(identifiers.get(0));
        long billId = ((Number) identifiers.get(1)).longValue();
        long entryId = ((Number) identifiers.get(2)).longValue();
        // A zero bill or entry id marks a row with no real bill behind it, so nothing is collected
        // for it.
        if (billId == 0 || entryId == 0)
            return;

        // 获取该单据类型的元字段白名单
        Set<String> allowedFields = fieldMappings != null
                ? fieldMappings.getOrDefault(entityType, Collections.emptySet())
                : Collections.emptySet();
        // An entity type without whitelisted fields contributes nothing. When fieldMappings is
        // null, every row returns here and executeData comes out empty.
        if (allowedFields.isEmpty()) {
            return;
        }
        // 获取或创建 BillData
        Map<Long, BillData> billMap = entityBillMap.computeIfAbsent(entityType, k -> new HashMap<Long, BillData>());
        // computeIfAbsent keeps one BillData per entity type and bill id, so the entry rows of one
        // bill gather under a single billId.
        BillData billData = billMap.computeIfAbsent(billId, k -> new BillData(billId));

        // 从 fields Map 中提取白名单字段（fields 的 key 为 metaField）
        Map<String, Object> amounts = new HashMap<String, Object>(allowedFields.size());
        // Only whitelisted metaField keys are copied; fields outside the set are dropped, and
        // whitelisted keys with null values are left out.
        for (String fieldKey : allowedFields) {
            Object value = fields.get(fieldKey);
            // currency/settlecurrency 的值为Integer时转为long
            if (("currency".equals(fieldKey) || "settlecurrency".equals(fieldKey)) && value instanceof Integer) {
                // An Integer currency id such as 1 becomes the long 1L, so the currency fields
                // reach the cost update as longs whatever numeric type the JSON parse produced.
                value = ((Integer) value).longValue();
            }
            if (value != null) {
                amounts.put(fieldKey, value);
            }
        }
        if (!amounts.isEmpty()) {
            // An entry is written only when at least one value was kept, and it replaces any
            // earlier map for the same entryId of this bill.
            billData.entryAmounts.put(entryId, amounts);
        }
    }
    
    /**
     * 单据及其分录字段值数据
     */
    static class BillData {
        final long billId;
        /**
         * Maps each entryId to its whitelisted metaField values and is filled in place by
         * collectFromBillInfo.
         */
        final Map<Long, Map<String, Object>> entryAmounts = new HashMap<Long, Map<String, Object>>(4);

        BillData(long billId) {
            this.billId = billId;
        }
    }

}
