/*
 * Runs the checks that must pass before settle prices are taken for a batch of selected rows, and
 * splits those rows into passed and failed with display messages. validate first turns each row
 * into a CoupleInfo of supply, demand and source bills with collectCoupleVBillIds, which backfills
 * the missing side from ism_settlepricedetail. It then runs the lock, AR/AP downstream, verified
 * quantity and inventory accounting checks, each appending GroupedCheckResult items to one shared
 * InvCheckResult. One of two builders matches every couple's bill and entry ids against those
 * lists. The lock is released with the passed rows last, because only the builder fills them.
 */
package kd.scmc.ism.formplugin.dynpage.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.mservice.cal.CostRecordCostUpdateServiceHelper;
import kd.scmc.ism.business.helper.OrgSettlePriceHelper;
import kd.scmc.ism.common.entity.CoupleInfo;
import kd.scmc.ism.common.entity.GroupedCheckResult;
import kd.scmc.ism.common.entity.InvCheckResult;
import kd.scmc.ism.common.entity.SettlePriceValidateResult;
import kd.scmc.ism.common.entity.VBillInfo;
import kd.scmc.ism.common.model.entity.SettlePriceRowInfo;
import kd.scmc.ism.common.utils.IsmMutexLock;
import kd.scmc.ism.lang.FormLang;

/**
 * 结算价取价-批量前校验管理器
 * <p>
 * 负责批量下推前的所有校验，包括：
 * - 互斥锁校验
 * - 应收/应付校验
 * - 核销数量检查
 * - 存货核算校验
 * </p>
 *
 * 核心方法：
 * - validate(): 批量校验入口
 * - collectCoupleVBillIds(): 收集价格校验所需的单据ID和状态
 * - buildConfirmFailInfo(): 构建取价确认窗口的失败信息
 */
public class SettlePriceBatchValidator
{
    private static final Log logger = LogFactory.getLog(SettlePriceBatchValidator.class);
    // 核销数量字段相關
    private static final String VERIFY_BASE_QTY = "verifybaseqty";
    /**
     * Both quantity names are prefixed with "billentry." when batchCheckVerifiedQty queries and
     * reads them; an entry fails if either value is non-zero.
     */
    private static final String VERIFY_QTY      = "verifyqty";

    // 应收应付相关
    private static final String AR_BUSBILL = "ar_busbill";               // 应收业务单
    private static final String AP_BUSBILL = "ap_busbill";               // 应付业务单
    private static final String AR_FINARBILL = "ar_finarbill";           // 应收单
    private static final String AP_FINAPBILL = "ap_finapbill";           // 应付单

    /** 应收应付业务单据实体集合 */
    private static final String[] AR_AP_ENTITIES = {
            AR_BUSBILL, AP_BUSBILL, AR_FINARBILL, AP_FINAPBILL
    };

    // 库存单据类型
    private static final String IM_SALOUTBILL = "im_saloutbill";           // 销售出库单
    private static final String IM_PURINBILL = "im_purinbill";             // 采购入库单
    /**
     * The two transfer bill types are used only to limit the detail lookup in
     * collectCoupleVBillIds to rows whose source type is a transfer bill.
     */
    private static final String IM_TRANSOUTBILL = "im_transoutbill";       // 调拨出库单
    private static final String IM_TRANSINBILL = "im_transinbill";         // 调拨入库单

    /**
     * Only entries of these two bill types are queried for verified quantity; entries of any other
     * bill type are skipped without a query.
     */
    private static final Set<String> VERIFY_QTY_BILL_TYPES =
            new HashSet<>(Arrays.asList(IM_SALOUTBILL, IM_PURINBILL));

    /**
     * Depth limit for hasArApDownstream: the root starts at depth 0 and a node deeper than 10
     * returns false, so link nodes up to eleven levels below a root are still matched and deeper
     * ones are not.
     */
    private static final int MAX_RECURSION_DEPTH = 10;

    // ========== 主要入口方法 ==========

    public static SettlePriceValidateResult validate(List<SettlePriceRowInfo> selectedRows)
    {
        // Batch mode without a mutex lock: the lock check and the final release are both skipped.
        return validate(selectedRows, null, false);
    }

    public static SettlePriceValidateResult validate(List<SettlePriceRowInfo> selectedRows, boolean isConfirm)
    {
        // Same as the three-argument form with no lock; isConfirm only chooses which failure
        // builder runs.
        return validate(selectedRows, null, isConfirm);
    }

    public static SettlePriceValidateResult validate(List<SettlePriceRowInfo> selectedRows, IsmMutexLock lock, boolean isConfirm)
    {
        // Start time for the elapsed-time log written just before returning.
        long validateStart = System.currentTimeMillis();
        SettlePriceValidateResult result = new SettlePriceValidateResult();
        // 分组结果
        InvCheckResult invCheckResult = new InvCheckResult();
        // 根据选中行收集单据信息
        List<CoupleInfo> rowCoupleMap = collectCoupleVBillIds(selectedRows);
        // The couples are stored on the result in selected-row order and carry the row index that
        // failed rows are keyed by.
        result.setRowCoupleMap(rowCoupleMap);

        // 批量锁校验
        batchLock(invCheckResult, rowCoupleMap, lock);
        // 应收/应付校验
        batchCheckArAp(invCheckResult, rowCoupleMap);
        // 核销数量检查
        batchCheckVerifiedQty(invCheckResult, rowCoupleMap);
        // 存货核算校验
        batchCheckInventory(invCheckResult, rowCoupleMap);

        // Both builders decide pass or fail for each row in the same way and differ only in
        // output: confirm mode records one cause list per distinct supply and demand pair plus
        // bill counts, batch mode groups bill numbers and entry seqs by error code and source
        // number.
        if (isConfirm)
        {
            // 取价确认窗口：构建失败信息（供确认对话框展示）
            buildConfirmFailInfo(result, rowCoupleMap, invCheckResult);
        }
        else
        {
            // 批量取价：构建失败信息（逐行/单据/分录校验失败）
            buildBatchPriceFailInfo(result, rowCoupleMap, invCheckResult);
        }

        // 将 fieldMappings 传递到验证结果中
        result.setFieldMappings(invCheckResult.fieldMappings);

        // 统一释放锁
        if (lock != null)
        {
            // Runs after the builder because passed rows are only known once it has filled them.
            // It is not reached when a check throws, for example the KDBizException that
            // batchCheckInventory raises when the inventory service fails.
            lock.releaseLockBySuccess(result.getPassedRows());
        }

        // Logs the elapsed milliseconds and the number of selected rows, counting a null list as
        // 0.
        logger.info("组织间结算-校验耗时: {}ms, 校验行数={}", (System.currentTimeMillis() - validateStart), (selectedRows == null ? 0 : selectedRows.size()));
        return result;
    }

    /**
     * 批量锁校验
     */
    public static void batchLock(InvCheckResult invCheckResult, List<CoupleInfo> rowCoupleMap, IsmMutexLock lock)
    {
        // Without a lock no lock result is recorded, so no row can fail on locking.
        if (lock == null)
        {
            return;
        }

        // 互斥锁校验
        boolean isAllLocked = lock.lockBills(rowCoupleMap);
        // When lockBills reports that not every bill was locked, the ids in getLockFailInfos
        // become the billIds of one bill-level result with code REPRICING_LOCKFAIL and no
        // suggestion, which the builders match against bill ids.
        if (!isAllLocked)
        {
            Map<Long, String> lockFailInfos = lock.getLockFailInfos();
            GroupedCheckResult checkResult = new GroupedCheckResult();
            checkResult.errorCode = "REPRICING_LOCKFAIL";
            checkResult.errorMessage = FormLang.mutexLockFail();
            checkResult.billIds = new HashSet<>(lockFailInfos.keySet());
            invCheckResult.billFailList.add(checkResult);
        }
    }

    /**
     * 构建批量取价失败信息：根据分组校验结果填充逐行/单据/分录失败数据
     */
    public static void buildBatchPriceFailInfo(SettlePriceValidateResult result, List<CoupleInfo> rowCoupleMap, InvCheckResult invCheckResult)
    {
        // Error code to source number to bill numbers. The linked maps and sets keep messages in
        // the order failures are first met.
        Map<String, Map<String, Set<String>>> invBillFailByCode = new LinkedHashMap<>();
        // Error code to source number to bill number to entry seqs. The TreeSet keeps seqs sorted
        // and unique for formatSeqRange.
        Map<String, Map<String, Map<String, Set<Integer>>>> invEntryFailByCode = new LinkedHashMap<>();

        // Each couple is checked against every bill-level and entry-level failure; one match is
        // enough to fail its whole row.
        for (int i = 0; i < rowCoupleMap.size(); i++)
        {
            CoupleInfo couple = rowCoupleMap.get(i);
            DynamicObject row = couple.getRowInfo().getRow();
            int rowIndex = couple.getRowInfo().getIndex();
            boolean hasFail = false;

            // The row's source number groups the messages and is the value stored for a failed
            // row.
            String sourceNum = row.getString("sourcenum");
            for (VBillInfo bill : couple.getAllBills())
            {
                // A bill with no number is skipped entirely, so even a failing id on it neither
                // fails the row nor shows up in a message.
                if (bill.billNo == null || bill.billNo.isEmpty())
                {
                    continue;
                }
                for (GroupedCheckResult failResult : invCheckResult.billFailList)
                {
                    // A zero bill id never matches, and results that carry only entry ids have
                    // null billIds and are passed over here.
                    if (bill.billId == 0 || failResult.billIds == null || !failResult.billIds.contains(bill.billId))
                    {
                        continue;
                    }
                    hasFail = true;
                    // For example, AR_AP_CHECK failing bills A and B of source S1 gives the entry
                    // AR_AP_CHECK → S1 → {A, B}.
                    invBillFailByCode.computeIfAbsent(failResult.errorCode, k -> new LinkedHashMap<>())
                            .computeIfAbsent(sourceNum, k -> new LinkedHashSet<>())
                            .add(bill.billNo);
                }

                for (GroupedCheckResult failResult : invCheckResult.entryFailList)
                {
                    // Entry-level matching uses the bill's entry id; a zero entry id or a result
                    // without entryIds never matches.
                    if (bill.entryId == 0 || failResult.entryIds == null || !failResult.entryIds.contains(bill.entryId))
                    {
                        continue;
                    }
                    hasFail = true;
                    // The seq recorded is the bill's own entry sequence and is shown later as row
                    // numbers.
                    int seq = bill.seq;
                    invEntryFailByCode.computeIfAbsent(failResult.errorCode, k -> new LinkedHashMap<>())
                            .computeIfAbsent(sourceNum, k -> new LinkedHashMap<>())
                            .computeIfAbsent(bill.billNo, k -> new TreeSet<>())
                            .add(seq);
                }
            }

            if (hasFail)
            {
                // Failed rows map row index to source number; a passing row is not put here.
                result.getFailedRows().put(rowIndex, sourceNum);
            }
            else
            {
                // Only rows with no match at all are added to the passed list used for lock
                // release.
                result.getPassedRows().add(couple);
            }
        }

        // 填充单据级校验失败
        Map<String, GroupedCheckResult> billFailResultMap = new HashMap<>();
        for (GroupedCheckResult fr : invCheckResult.billFailList)
        {
            // If several results share an error code, the first one gives the message and
            // suggestion; ids from the later ones were still matched above.
            billFailResultMap.putIfAbsent(fr.errorCode, fr);
        }

        for (Map.Entry<String, Map<String, Set<String>>> codeEntry : invBillFailByCode.entrySet())
        {
            GroupedCheckResult failResult = billFailResultMap.get(codeEntry.getKey());
            if (failResult == null)
            {
                continue;
            }
            for (Map.Entry<String, Set<String>> entry : codeEntry.getValue().entrySet())
            {
                // Bill numbers are joined with "、", so code AR_AP_CHECK with S1 → {A, B} becomes
                // the message text followed by "：A、B".
                String failBillNos = String.join("、", entry.getValue());
                // One bill failure is added for each error code and source number pair.
                result.addBillFail(entry.getKey(), failResult.errorMessage + "：" + failBillNos, failResult.suggestion);
            }
        }

        // 填充分录级校验失败
        Map<String, GroupedCheckResult> entryFailResultMap = new HashMap<>();
        for (GroupedCheckResult fr : invCheckResult.entryFailList)
        {
            entryFailResultMap.putIfAbsent(fr.errorCode, fr);
        }

        for (Map.Entry<String, Map<String, Map<String, Set<Integer>>>> codeEntry : invEntryFailByCode.entrySet())
        {
            GroupedCheckResult failResult = entryFailResultMap.get(codeEntry.getKey());
            if (failResult == null)
            {
                continue;
            }
            // Entry failures are written for each source number by addEntryFailFromInfo with the
            // seqs shortened to ranges.
            addEntryFailFromInfo(result, codeEntry.getValue(), failResult.errorMessage, failResult.suggestion);
        }
    }

    /**
     * 构建取价确认窗口的失败信息：汇总所有校验结果，生成供确认对话框展示的数据
     */
    private static void buildConfirmFailInfo(SettlePriceValidateResult result, List<CoupleInfo> rowCoupleMap, InvCheckResult invCheckResult)
    {
        // Counts are made over distinct bill numbers. A number that appears in both a failed and a
        // passed row is in both the fail and success sets, so those two counts can add up to more
        // than the total.
        Set<String> allBillNos = new HashSet<>();
        Set<String> failBillNos = new HashSet<>();
        Set<String> successBillNos = new HashSet<>();
        // Keys of supply|demand number pairs already reported, so each pair gets at most one
        // bill-level confirm message.
        Set<String> billFailOutputKeys = new HashSet<>();
        // Row-number label passed through to the entry-level confirm messages.
        String rowField = FormLang.rowNoField();

        for (int i = 0; i < rowCoupleMap.size(); i++)
        {
            CoupleInfo couple = rowCoupleMap.get(i);
            DynamicObject row = couple.getRowInfo().getRow();
            int rowIndex = couple.getRowInfo().getIndex();
            boolean hasFail = false;

            String sourceNum = row.getString("sourcenum");

            // Causes are kept as message texts; the linked sets drop repeated messages and keep
            // first-seen order.
            Set<String> coupleBillCauses = new LinkedHashSet<>();
            Set<String> coupleEntryCauses = new LinkedHashSet<>();

            for (VBillInfo bill : couple.getAllBills())
            {
                if (bill.billNo == null || bill.billNo.isEmpty())
                {
                    continue;
                }
                for (GroupedCheckResult failResult : invCheckResult.billFailList)
                {
                    if (bill.billId == 0 || failResult.billIds == null || !failResult.billIds.contains(bill.billId))
                    {
                        continue;
                    }
                    hasFail = true;
                    // Only the message is kept here; which bill failed is not recorded in confirm
                    // mode.
                    coupleBillCauses.add(failResult.errorMessage);
                }

                for (GroupedCheckResult failResult : invCheckResult.entryFailList)
                {
                    if (bill.entryId == 0 || failResult.entryIds == null || !failResult.entryIds.contains(bill.entryId))
                    {
                        continue;
                    }
                    hasFail = true;
                    coupleEntryCauses.add(failResult.errorMessage);
                }
            }

            if (hasFail)
            {
                // Failed rows are keyed by row index, the same as in batch mode.
                result.getFailedRows().put(rowIndex, sourceNum);

                // Bill numbers for the counts come from supplyBills and demandBills; blank numbers
                // are not counted.
                for (VBillInfo bill : couple.supplyBills)
                {
                    if (bill.billNo != null && !bill.billNo.isEmpty())
                    {
                        allBillNos.add(bill.billNo);
                        failBillNos.add(bill.billNo);
                    }
                }
                for (VBillInfo bill : couple.demandBills)
                {
                    if (bill.billNo != null && !bill.billNo.isEmpty())
                    {
                        allBillNos.add(bill.billNo);
                        failBillNos.add(bill.billNo);
                    }
                }

                // Sorted, comma-joined numbers, so the same bills in a different order give the
                // same key.
                String supNosKey = getCoupleSupNos(couple);
                String demNosKey = getCoupleDemNos(couple);

                if (!coupleBillCauses.isEmpty())
                {
                    String coupleKey = supNosKey + "|" + demNosKey;
                    // For supply "A,B" and demand "C" the key is "A,B|C". A later row with the
                    // same pair adds nothing, even if its causes differ.
                    if (billFailOutputKeys.add(coupleKey))
                    {
                        // All bill-level causes for the couple go into one entry, separated by
                        // line breaks.
                        result.addConfirmBillFail(supNosKey, demNosKey, String.join("\n", coupleBillCauses));
                    }
                }

                // The seq is taken from the first bill of getAllBills, or 0 when there are no
                // bills. Entry causes are reported only when that seq is positive.
                int rowSeq = couple.getAllBills().isEmpty() ? 0 : couple.getAllBills().get(0).seq;
                if (rowSeq > 0 && !coupleEntryCauses.isEmpty())
                {
                    result.addConfirmEntryFailByCouple(couple, coupleEntryCauses, rowField);
                }
            }
            else
            {
                // Passed couples feed both the lock release and the success count.
                result.getPassedRows().add(couple);
                for (VBillInfo bill : couple.supplyBills)
                {
                    if (bill.billNo != null && !bill.billNo.isEmpty())
                    {
                        allBillNos.add(bill.billNo);
                        successBillNos.add(bill.billNo);
                    }
                }
                for (VBillInfo bill : couple.demandBills)
                {
                    if (bill.billNo != null && !bill.billNo.isEmpty())
                    {
                        allBillNos.add(bill.billNo);
                        successBillNos.add(bill.billNo);
                    }
                }
            }
        }

        // The totals are set once after all rows, from the three distinct-number sets.
        result.setTotalBillCount(allBillNos.size());
        result.setFailBillCount(failBillNos.size());
        result.setSuccessBillCount(successBillNos.size());
    }

    private static String getCoupleSupNos(CoupleInfo couple)
    {
        // The TreeSet sorts and removes duplicates: supply numbers S2, S1, S2 give "S1,S2". A
        // couple with no numbered supply bill gives the empty string.
        Set<String> nos = new TreeSet<>();
        for (VBillInfo bill : couple.supplyBills)
        {
            if (bill.billNo != null && !bill.billNo.isEmpty())
            {
                nos.add(bill.billNo);
            }
        }
        return String.join(",", nos);
    }

    private static String getCoupleDemNos(CoupleInfo couple)
    {
        // Same as getCoupleSupNos but for demand bills, giving the demand half of the confirm
        // dedupe key.
        Set<String> nos = new TreeSet<>();
        for (VBillInfo bill : couple.demandBills)
        {
            if (bill.billNo != null && !bill.billNo.isEmpty())
            {
                nos.add(bill.billNo);
            }
        }
        return String.join(",", nos);
    }

    /**
     * 校验的单据ID收集
     */
    public static List<CoupleInfo> collectCoupleVBillIds(List<SettlePriceRowInfo> selectedRows)
    {
        // 结果couple列表
        List<CoupleInfo> rowCoupleMap = new ArrayList<>(selectedRows.size());

        // 不完整行索引（supplybillid/demandbillid 缺一方的行）
        Map<String, CoupleInfo> needQueryRows = new HashMap<>();

        // One couple is built per selected row, so the returned list has the same size and order
        // as the input.
        for (int i = 0; i < selectedRows.size(); i++)
        {
            SettlePriceRowInfo priceRowInfo = selectedRows.get(i);
            DynamicObject row = priceRowInfo.getRow();
            CoupleInfo couple = new CoupleInfo(priceRowInfo);

            // A zero bill id means that side is absent from the row; all later checks ignore bills
            // whose relevant id is 0.
            long supplyBillId = row.getLong("supplybillid");
            long demandBillId = row.getLong("demandbillid");
            long supplyEntryId = row.getLong("supplierentryid");
            long demandEntryId = row.getLong("demandentryid");

            String supplyType = null;
            // Bill types are the number of the referenced type object, or null when the reference
            // is empty.
            DynamicObject supplyTypeObj = row.getDynamicObject("supplytype");
            if (supplyTypeObj != null)
            {
                supplyType = supplyTypeObj.getString("number");
            }
            String demandType = null;
            DynamicObject demandTypeObj = row.getDynamicObject("demandtype");
            if (demandTypeObj != null)
            {
                demandType = demandTypeObj.getString("number");
            }

            String supplyNum = row.getString("supplynum");
            String demandNum = row.getString("demandnum");

            // 加入供需单
            couple.addSupply(supplyBillId, supplyEntryId, supplyType, supplyNum);
            // Both sides are added even when their ids are zero; the zero ids are filtered out by
            // each check rather than here.
            couple.addDemand(demandBillId, demandEntryId, demandType, demandNum);

            // 加入源单（前台行汇总出来的源单信息）
            long srcBillId = row.getLong("srcid");
            // The row's source bill, source entry and source type are copied onto every bill of
            // the couple.
            long srcEntryId = row.getLong("srcentryid");
            DynamicObject srcTypeObj = row.getDynamicObject("sourcetype");
            String srcBillType = srcTypeObj != null ? srcTypeObj.getString("number") : null;

            for (VBillInfo bill : couple.getAllBills())
            {
                bill.srcBillId = srcBillId;
                bill.srcEntryId = srcEntryId;
                bill.srcBillType = srcBillType;
            }

            // 按选中行顺序加入结果
            rowCoupleMap.add(couple);

            // 不完整行需要加进待查Map（supplybillid/demandbillid 缺一方）
            boolean supMissing = (supplyBillId == 0);
            boolean demMissing = (demandBillId == 0);
            // True only when exactly one of the two bill ids is zero; rows with both sides or with
            // neither side are not looked up.
            if (supMissing != demMissing)
            {
                String groupNumber = row.getString("groupnumber");
                String groupSeq = row.getString("groupseq");
                DynamicObject supplyOrg = row.getDynamicObject("supply");
                DynamicObject demandOrg = row.getDynamicObject("demand");
                long supplyOrgId = supplyOrg != null ? supplyOrg.getLong("id") : 0;
                long demandOrgId = demandOrg != null ? demandOrg.getLong("id") : 0;
                // Rows without a group seq cannot be matched to detail rows, so they stay as they
                // are.
                if (groupSeq != null && !groupSeq.isEmpty())
                {
                    // For example, group G1, seq 3 and orgs 100 and 200 give "G1_3_100_200". A
                    // second incomplete row with the same key replaces the first in this map, so
                    // only the later one is backfilled.
                    String compositeKey = (groupNumber != null ? groupNumber : "") + "_" + groupSeq + "_" + supplyOrgId + "_" + demandOrgId;
                    needQueryRows.put(compositeKey, couple);
                }
            }
        }

        // 有选中行不完整时再进详情表查询，减免不必要的一次查询
        if (!needQueryRows.isEmpty())
        {
            Set<String> groupSeqs = new HashSet<>();
            Set<String> groupNumbers = new HashSet<>();
            for (String compositeKey : needQueryRows.keySet())
            {
                // Group number and seq are taken back from the key: "G1_3_100_200" yields "G1" and
                // "3", and an empty group number yields "".
                String[] parts = compositeKey.split("_");
                if (parts.length >= 2)
                {
                    groupNumbers.add(parts[0]);
                    groupSeqs.add(parts[1]);
                }
            }

            // Group seqs and group numbers are filtered separately, so combinations of them can
            // come back; these are dropped below by matching the full composite key. Only
            // transfer-sourced details with pricetype "0" are read.
            DynamicObjectCollection details = QueryServiceHelper.query("ism_settlepricedetail", "groupnumber,groupseq,srcid,srcentryid,sourcetype,supply,demand,supplybillid,demandbillid,supplierentryid,demandentryid,supplytype,demandtype,supplynum,demandnum",
                    new QFilter[] {
                            new QFilter("groupseq", "in", groupSeqs),
                            new QFilter("groupnumber", "in", groupNumbers),
                            new QFilter("sourcetype", "in", Arrays.asList(IM_TRANSOUTBILL, IM_TRANSINBILL)),
                            new QFilter("pricetype", "=", "0")
                    });

            if (details != null)
            {
                Set<Long> allSrcIds = new HashSet<>(details.size());
                for (DynamicObject detail : details)
                {
                    allSrcIds.add(detail.getLong("srcid"));
                }
                // Only details whose srcid is among the ids returned by filterBySettleLogStatus
                // are used; the rest are skipped.
                Set<Long> validSrcIds = OrgSettlePriceHelper.filterBySettleLogStatus(allSrcIds);

                for (DynamicObject detail : details)
                {
                    long srcId = detail.getLong("srcid");
                    if (!validSrcIds.contains(srcId))
                    {
                        continue;
                    }

                    String gNumber = detail.getString("groupnumber");
                    String gSeq = detail.getString("groupseq");
                    // The org ids are read as longs here, while the row side used the id of the
                    // referenced object, so both keys are built in the same format.
                    long supOrgId = detail.getLong("supply");
                    long demOrgId = detail.getLong("demand");
                    String compositeKey = (gNumber != null ? gNumber : "") + "_" + gSeq + "_" + supOrgId + "_" + demOrgId;

                    // Details that match no incomplete row are ignored.
                    CoupleInfo couple = needQueryRows.get(compositeKey);
                    if (couple == null)
                    {
                        continue;
                    }

                    long supId = detail.getLong("supplybillid");
                    long demId = detail.getLong("demandbillid");
                    long supEntryId = detail.getLong("supplierentryid");
                    long demEntryId = detail.getLong("demandentryid");
                    String supType = detail.getString("supplytype");
                    String demType = detail.getString("demandtype");
                    String supNum = detail.getString("supplynum");
                    String demNum = detail.getString("demandnum");
                    long srcEntryId = detail.getLong("srcentryid");
                    String srcType = detail.getString("sourcetype");

                    // 回填供需单
                    couple.addSupply(supId, supEntryId, supType, supNum);
                    // Every matching detail adds one more supply and one more demand bill, so one
                    // couple can carry several bills on each side.
                    couple.addDemand(demId, demEntryId, demType, demNum);

                    // 回填源单信息
                    for (VBillInfo bill : couple.getAllBills())
                    {
                        // Only bills whose source id is still 0 take this detail's source; a bill
                        // that already has one keeps it, so the first matching detail wins.
                        if (bill.srcBillId == 0)
                        {
                            bill.srcBillId = srcId;
                            bill.srcEntryId = srcEntryId;
                            bill.srcBillType = srcType;
                        }
                    }
                }
            }
        }
        // 返回需要校验的行-单据列表
        return rowCoupleMap;
    }

    private static void addEntryFailFromInfo(SettlePriceValidateResult result, Map<String, Map<String, Set<Integer>>> srcEntryInfo, String failCause, String opAdvice)
    {
        // Builds one message per source number, with one line per bill: bill number, row label,
        // then seq ranges. For example, S1 with A → {1,2,3} and B → {5} gives two lines, A with
        // 1-3 and B with 5.
        for (Map.Entry<String, Map<String, Set<Integer>>> entry : srcEntryInfo.entrySet())
        {
            String srcNo = entry.getKey();
            StringBuilder rowInfo = new StringBuilder();
            for (Map.Entry<String, Set<Integer>> billEntry : entry.getValue().entrySet())
            {
                if (rowInfo.length() > 0)
                {
                    rowInfo.append("\n");
                }
                rowInfo.append(billEntry.getKey()).append(FormLang.rowNoField());
                rowInfo.append(formatSeqRange(billEntry.getValue()));
            }
            // A source number with no bill lines adds nothing.
            if (rowInfo.length() > 0)
            {
                result.addEntryFail(srcNo, rowInfo.toString(), failCause, opAdvice);
            }
        }
    }

    private static String formatSeqRange(Set<Integer> seqs)
    {
        // Null or empty input gives the empty string, so no row text is added.
        if (seqs == null || seqs.isEmpty()) return "";
        List<Integer> sorted = new ArrayList<>(seqs);
        // Sorting again lets any Set work here, not just the TreeSet the caller uses.
        Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++)
        {
            int start = sorted.get(i);
            int end = start;
            // Extends the run while the next value is exactly one higher. For {1,2,3,5,7,8} the
            // result is "1-3，5，7-8".
            while (i + 1 < sorted.size() && sorted.get(i + 1) - sorted.get(i) == 1)
            {
                i++;
                end = sorted.get(i);
            }
            if (sb.length() > 0)
            {
                // Runs are separated by a full-width comma.
                sb.append("，");
            }
            if (end > start)
            {
                sb.append(start).append("-").append(end);
            }
            else
            {
                sb.append(start);
            }
        }
        return sb.toString();
    }

    // ========== 应收应付校验 ==========

    /**
     * 批量应收应付校验
     *
     * @param invCheckResult 校验结果
     * @param rowCoupleMap 行-单据映射
     */
    private static void batchCheckArAp(InvCheckResult invCheckResult, Collection<CoupleInfo> rowCoupleMap)
    {
        // Holds the bill ids of root rows found to have an AR/AP bill downstream.
        Set<Long> failIds = new HashSet<>();

        // Bill type to bill ids, so link nodes are loaded with one call per bill type.
        Map<String, Set<Long>> entityBillIds = new HashMap<>(4);

        for (CoupleInfo couple : rowCoupleMap)
        {
            for (VBillInfo bill : couple.getAllBills())
            {
                // Bills without an id or a type cannot be traced and are skipped.
                if (bill.billId != 0 && bill.billType != null && !bill.billType.isEmpty())
                {
                    entityBillIds.computeIfAbsent(bill.billType, k -> new HashSet<>()).add(bill.billId);
                }
            }
        }

        // No traceable bill at all: nothing is queried and nothing fails.
        if (entityBillIds.isEmpty())
        {
            return;
        }

        // 缓存应收应付实体的 tableId，复用于后续循环中的快速比较
        Map<Long, String> arApTableIdMap = loadArApTableIdMap();
        // If no AR/AP table id could be loaded, no downstream node can match, so the whole check
        // is skipped.
        if (arApTableIdMap.isEmpty())
        {
            return;
        }

        for (Map.Entry<String, Set<Long>> entry : entityBillIds.entrySet())
        {
            String entityNumber = entry.getKey();
            // The type's id set is turned into an array for the link lookup.
            Long[] billIds = entry.getValue().toArray(new Long[0]);
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_bill_link", String.valueOf(true));
            // One downstream-link call per bill type; a type with no nodes adds no failures.
            List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, billIds, option);
            if (nodes == null || nodes.isEmpty())
            {
                continue;
            }
            for (BFRowLinkDownNode rootNode : nodes)
            {
                // A root row fails when any descendant within the depth limit belongs to an AR/AP
                // table.
                if (hasArApDownstream(rootNode, arApTableIdMap, 0))
                {
                    BFRowId rowId = rootNode.getRowId();
                    if (rowId != null)
                    {
                        // The root's bill id is recorded; a root without a row id cannot be
                        // reported.
                        failIds.add(rowId.getBillId());
                    }
                }
            }
        }

        if (!failIds.isEmpty())
        {
            // All AR/AP hits become one bill-level result with code AR_AP_CHECK and its
            // suggestion.
            String errorMsg = FormLang.arApExistNotAllowConfirm();

            GroupedCheckResult failResult = new GroupedCheckResult();
            failResult.billIds = new HashSet<>(failIds);
            failResult.errorCode = "AR_AP_CHECK";
            failResult.errorMessage = errorMsg;
            failResult.suggestion = FormLang.arApOpAdvice();
            invCheckResult.billFailList.add(failResult);
        }
    }

    /**
     * 通过实体名加载应收应付实体的 tableId，供后续 BFRowId.getMainTableId() 快速比较
     */
    private static Map<Long, String> loadArApTableIdMap()
    {
        // Sized for the four AR/AP entities.
        Map<Long, String> tableIdMap = new HashMap<>(AR_AP_ENTITIES.length * 2);
        for (String entity : AR_AP_ENTITIES)
        {
            try
            {
                // An entity whose table definition fails to load is logged and left out while the
                // others still load.
                TableDefine td = EntityMetadataCache.loadMainTableDefine(entity);
                if (td != null)
                {
                    // Keyed by table id so that getMainTableId of a link node can be looked up
                    // directly.
                    tableIdMap.put(td.getTableId(), entity);
                }
            }
            catch (Exception ignored)
            {
                logger.error("loadArApTableIdMap error", ignored);
            }
        }
        return tableIdMap;
    }

    /**
     * 通过 BFRowLinkDownNode 节点结构判断是否有应收应付下游（递归，最大深度限制）
     */
    private static boolean hasArApDownstream(BFRowLinkDownNode node, Map<Long, String> arApTableIdMap, int depth)
    {
        // Null nodes and nodes past the depth limit end that branch with false.
        if (node == null || depth > MAX_RECURSION_DEPTH)
        {
            return false;
        }
        Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
        if (tNodes == null || tNodes.isEmpty())
        {
            return false;
        }
        for (Map.Entry<BFRowId, BFRowLinkDownNode> child : tNodes.entrySet())
        {
            BFRowId childRowId = child.getKey();
            // Each child's main table id is checked before recursing, so a matching child returns
            // true without going deeper.
            if (childRowId != null && arApTableIdMap.containsKey(childRowId.getMainTableId()))
            {
                return true;
            }
            // Depth-first; the first hit at any level stops the whole search.
            if (hasArApDownstream(child.getValue(), arApTableIdMap, depth + 1))
            {
                return true;
            }
        }
        return false;
    }

    // ========== 核销数量检查 ==========

    /**
     * 批量核销数量检查
     *
     * @param invCheckResult 校验结果
     * @param rowCoupleMap 行-单据映射
     */
    private static void batchCheckVerifiedQty(InvCheckResult invCheckResult, Collection<CoupleInfo> rowCoupleMap)
    {
        // Entry ids whose verified quantities are non-zero.
        Set<Long> failEntryIds = new HashSet<>();

        // 按单据实体分组
        Map<String, Set<Long>> entityEntryIds = new HashMap<>(4);

        for (CoupleInfo couple : rowCoupleMap)
        {
            for (VBillInfo bill : couple.getAllBills())
            {
                // Only bills that have both an entry id and a type are grouped.
                if (bill.entryId != 0 && bill.billType != null && !bill.billType.isEmpty())
                {
                    entityEntryIds.computeIfAbsent(bill.billType, k -> new HashSet<>()).add(bill.entryId);
                }
            }
        }

        // 逐实体分组查询
        for (Map.Entry<String, Set<Long>> entry : entityEntryIds.entrySet())
        {
            String billType = entry.getKey();
            Set<Long> entryIds = entry.getValue();

            // Types other than sales outbound and purchase inbound are skipped before any query is
            // made.
            if (entryIds.isEmpty() || !VERIFY_QTY_BILL_TYPES.contains(billType))
            {
                continue;
            }

            // 批量查询单据分录
            DynamicObjectCollection bills = QueryServiceHelper.query(billType, "billentry.id,billentry." + VERIFY_BASE_QTY + ",billentry." + VERIFY_QTY,
                    new QFilter[] {new QFilter("billentry.id", "in", entryIds)});

            // A null query result adds no failures for that type.
            if (bills == null)
            {
                continue;
            }

            for (DynamicObject bill : bills)
            {
                // Fields are read back by the same "billentry." path used in the select list; a
                // null value counts as zero.
                BigDecimal vBaseQty = bill.getBigDecimal("billentry." + VERIFY_BASE_QTY);
                BigDecimal vQty = bill.getBigDecimal("billentry." + VERIFY_QTY);
                // 核销数量字段不等于 null or zero 表明存在核销数量/主核销数量
                if ((vBaseQty != null && vBaseQty.compareTo(BigDecimal.ZERO) != 0) || (vQty != null && vQty.compareTo(BigDecimal.ZERO) != 0))
                {
                    // A verified base quantity of 0 with a verified quantity of 2, for instance,
                    // still fails the entry.
                    failEntryIds.add(bill.getLong("billentry.id"));
                }
            }
        }

        if (!failEntryIds.isEmpty())
        {
            // All hits become one entry-level result with code VERIFY_QTY_CHECK and its
            // suggestion.
            String erroMsg = FormLang.verifiedQtyNotAllowConfirm();
            GroupedCheckResult failResult = new GroupedCheckResult();
            failResult.entryIds = new HashSet<>(failEntryIds);
            failResult.errorCode = "VERIFY_QTY_CHECK";
            failResult.errorMessage = erroMsg;
            failResult.suggestion = FormLang.verifiedOpAdvice();
            invCheckResult.entryFailList.add(failResult);
        }
    }

    // ========== 存货核算校验 ==========

    /**
     * 批量存货核算校验
     *
     * @param invResult 校验结果
     * @param rowCoupleMap 行-单据映射
     * @return 校验结果详情
     */
    private static InvCheckResult batchCheckInventory(InvCheckResult invResult, Collection<CoupleInfo> rowCoupleMap)
    {
        // 入参和条件适配：原始单据价格来源为 acp 时，不做存货核算校验
        List<CoupleInfo> nonAcpCouples = new ArrayList<>(rowCoupleMap.size());
        // Rows whose old settle price source is "acp" are left out of this check; a null source is
        // not "acp", so such rows stay in.
        for (CoupleInfo couple : rowCoupleMap)
        {
            String priceSrc = couple.getRowInfo().getRow().getString("settlepricesrc_old");
            if (!"acp".equals(priceSrc))
            {
                nonAcpCouples.add(couple);
            }
        }

        // 按实体分组批次
        Map<String, Map<String, Set<Long>>> checkData = new HashMap<>(4);

        for (CoupleInfo couple : nonAcpCouples)
        {
            for (VBillInfo bill : couple.getAllBills())
            {
                // Only typed bills with a non-zero bill id are sent to the inventory check.
                if (bill.billType != null && !bill.billType.isEmpty() && bill.billId != 0)
                {
                    // checkData has the shape type → {"billid": ids, "entryids": ids}. The
                    // "entryids" key appears only when at least one bill of that type has a
                    // non-zero entry id.
                    Map<String, Set<Long>> typeData = checkData.computeIfAbsent(bill.billType, k -> new HashMap<>(2));
                    typeData.computeIfAbsent("billid", k -> new HashSet<>()).add(bill.billId);
                    if (bill.entryId != 0)
                    {
                        typeData.computeIfAbsent("entryids", k -> new HashSet<>()).add(bill.entryId);
                    }
                }
            }
        }

        // With nothing to check, the service is not called.
        if (checkData.isEmpty())
        {
            return invResult;
        }

        logger.info("组织间结算-存货核算校验入参: " + checkData);

        try
        {
            long invCheckStart = System.currentTimeMillis();
            // The service receives checkData and returns a JSON string; its time is logged
            // separately from the total.
            String responseJson = new CostRecordCostUpdateServiceHelper().checkCostRecordUpdateValidate(checkData);
            logger.info("组织间结算-存货核算校验接口调用耗时: {}ms", (System.currentTimeMillis() - invCheckStart));
            // A null response adds no failures and does not stop the batch.
            if (responseJson == null)
            {
                logger.info("组织间结算-存货核算校验接口返回null");
                return invResult;
            }
            logger.info("组织间结算-存货核算校验接口返回: " + responseJson);

            // An unparsable response throws inside the try and is turned into the same business
            // error by the catch.
            JSONObject response = JSONObject.parseObject(responseJson);
            if (response == null)
            {
                logger.info("组织间结算-存货核算校验接口返回JSON解析为null");
                return invResult;
            }

            // 检查响应状态
            Integer code = response.getInteger("code");
            // A missing or non-200 code stops the whole validation. The exception thrown here is
            // caught below and thrown again as a new KDBizException with the same message.
            if (code == null || code != 200)
            {
                logger.info("组织间结算-存货核算校验接口返回非200, code="+code+", message="+response.getString("message"));
                throw new KDBizException(FormLang.callInventoryCheckFail());
            }

            // A successful response without data adds no failures.
            JSONObject data = response.getJSONObject("data");
            if (data == null)
            {
                return invResult;
            }

            // 解析 fieldMappings
            JSONObject fieldMappingsObj = data.getJSONObject("fieldMappings");
            // fieldMappings gives, for each entity key, a set of field names. It is stored on
            // invResult and copied onto the result in validate.
            if (fieldMappingsObj != null)
            {
                for (String entityKey : fieldMappingsObj.keySet())
                {
                    JSONArray fieldArr = fieldMappingsObj.getJSONArray(entityKey);
                    if (fieldArr != null)
                    {
                        Set<String> fieldSet = new HashSet<>(fieldArr.size());
                        for (int i = 0; i < fieldArr.size(); i++)
                        {
                            fieldSet.add(fieldArr.getString(i));
                        }
                        invResult.fieldMappings.put(entityKey, fieldSet);
                    }
                }
            }

            // 解析 checkResults
            JSONArray checkResultsArray = data.getJSONArray("checkResults");
            // A missing or empty checkResults array means every bill passed.
            if (checkResultsArray == null || checkResultsArray.isEmpty())
            {
                return invResult;
            }

            List<GroupedCheckResult> checkResults = new ArrayList<>(checkResultsArray.size());
            for (int i = 0; i < checkResultsArray.size(); i++)
            {
                // Null items in the array are skipped.
                JSONObject item = checkResultsArray.getJSONObject(i);
                if (item != null)
                {
                    GroupedCheckResult cr = new GroupedCheckResult();
                    // The status is kept so that only items whose status is not "SUCCESS" are
                    // recorded below.
                    cr.status = item.getString("status");
                    cr.errorCode = item.getString("errorCode");
                    cr.errorMessage = item.getString("errorMessage");
                    cr.suggestion = item.getString("suggestion");

                    JSONArray billIdsArr = item.getJSONArray("billIds");
                    if (billIdsArr != null)
                    {
                        cr.billIds = new HashSet<>(billIdsArr.size());
                        for (int j = 0; j < billIdsArr.size(); j++)
                        {
                            // Ids are read as longs so that they can match VBillInfo ids in the
                            // builders.
                            cr.billIds.add(billIdsArr.getLong(j));
                        }
                    }

                    JSONArray entryIdsArr = item.getJSONArray("entryIds");
                    if (entryIdsArr != null)
                    {
                        cr.entryIds = new HashSet<>(entryIdsArr.size());
                        for (int j = 0; j < entryIdsArr.size(); j++)
                        {
                            cr.entryIds.add(entryIdsArr.getLong(j));
                        }
                    }

                    checkResults.add(cr);
                }
            }

            // All items were null, so there is nothing to record.
            if (checkResults.isEmpty())
            {
                return invResult;
            }

            // 按单据级/分录级分组
            for (GroupedCheckResult checkResult : checkResults)
            {
                // A failing item with entry ids is matched by entry and every other failing item
                // by bill id. An item with neither kind of id matches no row.
                if (!"SUCCESS".equals(checkResult.status))
                {
                    if (checkResult.entryIds != null && !checkResult.entryIds.isEmpty())
                    {
                        invResult.entryFailList.add(checkResult);
                    }
                    else
                    {
                        invResult.billFailList.add(checkResult);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every exception ends here, including parse errors and the KDBizException for a
            // non-200 code, and it aborts validate before the lock release.
            logger.error("组织间结算-批量取价调用存货核算校验接口失败", e);
            // 调用失败，视为校验未通过
            throw new KDBizException(FormLang.callInventoryCheckFail());
        }

        // The same InvCheckResult is returned as was passed in, so validate does not need the
        // return value.
        return invResult;
    }
}
