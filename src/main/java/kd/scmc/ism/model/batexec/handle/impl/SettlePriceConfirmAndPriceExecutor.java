/*
 * Runs formula pricing and then confirmation for a batch of settlement rows under one
 * IsmMutexLock. Rows are validated with the lock, priced through SettlePriceBatchExecutor's static
 * builder and result filler, and marked S or F. They are then cut down to those that priced
 * successfully, with the failures recorded on the validate result. The survivors are split by
 * price source and confirmed through executeConfirmTransaction under the batch id, and the whole
 * lock is released on each early return and on any exception.
 */
package kd.scmc.ism.model.batexec.handle.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.business.repricing.args.PricingArgs;
import kd.scmc.ism.business.repricing.pipeline.RePricingExecutor;
import kd.scmc.ism.common.entity.CoupleInfo;
import kd.scmc.ism.common.entity.RePriceInfo;
import kd.scmc.ism.common.entity.SettlePriceValidateResult;
import kd.scmc.ism.common.model.entity.SettlePriceRowInfo;
import kd.scmc.ism.common.utils.IsmMutexLock;
import kd.scmc.ism.formplugin.dynpage.validate.SettlePriceBatchValidator;
import kd.scmc.ism.lang.FormLang;

/**
 * 取价+确认执行器
 * <p>
 * 流程：校验 → 取价 → 过滤取价成功行 → 确认
 * <p>
 * 校验阶段使用互斥锁，确认前按成功行释放锁。
 */
public class SettlePriceConfirmAndPriceExecutor extends AbstractSettlePriceExecutor {

    private static final Log logger = LogFactory.getLog(SettlePriceConfirmAndPriceExecutor.class);

    /** 批量执行任务ID */
    private final Long batchId;

    public SettlePriceConfirmAndPriceExecutor(Long batchId) {
        this.batchId = batchId;
    }

    /**
     * 入口：校验→取价→过滤成功行→确认
     */
    @Override
    public SettlePriceValidateResult execute(List<List<SettlePriceRowInfo>> elements) {
        // Created for each call and handed to validation; every exit below except a completed
        // confirmation releases all of it.
        IsmMutexLock lock = new IsmMutexLock();
        try {
            List<SettlePriceRowInfo> allRows = flatten(elements);
            SettlePriceValidateResult validateResult = doValidate(allRows, lock);

            // An empty passed list after validation ends the run with all locks released and no
            // pricing.
            if (validateResult.getPassedRows().isEmpty()) {
                lock.releaseLock();
                return validateResult;
            }

            doPrice(validateResult);
            filterPricingSuccessRows(validateResult);

            // If every row failed pricing, nothing is confirmed and all locks are released.
            if (validateResult.getPassedRows().isEmpty()) {
                lock.releaseLock();
                return validateResult;
            }

            // Locks of every row but those still passed, which priced successfully, are released
            // before confirmation; the passed rows stay locked until their task log's callback
            // releases them. An exception from confirmation still reaches the catch below.
            lock.releaseLockBySuccess(validateResult.getPassedRows());

            doConfirm(validateResult.getPassedRows(), validateResult.getFieldMappings());

            return validateResult;
        } catch (Exception e) {
            // 任何阶段异常都需要释放锁
            lock.releaseLock();
            // The original exception is rethrown after the release, so a pricing failure reaches
            // the caller as the business exception from doPrice.
            throw e;
        }
    }

    /**
     * 执行校验（使用互斥锁）
     */
    private SettlePriceValidateResult doValidate(List<SettlePriceRowInfo> allRows, IsmMutexLock lock) {
        return SettlePriceBatchValidator.validate(allRows, lock, true);
    }

    /**
     * 执行取价
     */
    private void doPrice(SettlePriceValidateResult validateResult) {
        // Always formula mode: the shared auto builder and computePriceResult with isManual false.
        List<BillEntryPairGroup> pairGroups = SettlePriceBatchExecutor.buildAutoPairGroups(validateResult);
        if (!pairGroups.isEmpty()) {
            try {
                PricingArgs pricingArgs = new PricingArgs();
                pricingArgs.setPairGroups(pairGroups);
                new RePricingExecutor().execute(pricingArgs);
            } catch (Exception e) {
                logger.error("取价异常", e);
                throw new KDBizException(FormLang.batchPriceFailed());
            }
        }
        SettlePriceBatchExecutor.computePriceResult(validateResult, false);
        // 兜底：成功行设置"成功"，失败行设置"失败"
        for (CoupleInfo couple : validateResult.getPassedRows()) {
            // Writes S or F into each row's result field from its RePriceInfo; rows without one
            // keep their current value.
            RePriceInfo info = couple.getRePriceInfo();
            if (info != null) {
                if (info.isResult()) {
                    couple.getRowInfo().getRow().set("result", "S");
                } else {
                    couple.getRowInfo().getRow().set("result", "F");
                }
            }
        }

    }

    // ==================== 确认阶段 ====================

    /**
     * 确认阶段编排
     * <p>
     * 流程：按来源拆分→收集单据映射→执行确认事务
     */
    private void doConfirm(List<CoupleInfo> passedRows, Map<String, Set<String>> fieldMappings) {
        List<CoupleInfo> actualCostRows = new ArrayList<>(16);
        List<CoupleInfo> nonActualCostRows = new ArrayList<>(16);

        // 步骤 1：按来源拆分
        splitByPriceSource(passedRows, actualCostRows, nonActualCostRows);

        // 步骤 2：收集并合并单据映射
        Map<Long, String> actualBillMap = collectBillMap(actualCostRows);
        Map<Long, String> nonActualBillMap = collectBillMap(nonActualCostRows);

        // 步骤 3：处理重复单据（优先级：公式价 > 实际费用价）
        Set<Long> overlapKeys = new HashSet<>(actualBillMap.keySet());
        // Bills that appear under both sources are kept only in the non-actual map; for example,
        // actual keys {1, 2} and non-actual keys {2, 3} leave an actual-exclusive map holding only
        // 1.
        overlapKeys.retainAll(nonActualBillMap.keySet());
        Map<Long, String> actualExclusiveBillMap = new HashMap<>(actualBillMap);
        overlapKeys.forEach(actualExclusiveBillMap::remove);

        // 步骤 4：执行确认事务
        executeConfirmTransaction(batchId, actualCostRows, nonActualCostRows, actualExclusiveBillMap, nonActualBillMap,
                AbstractSettlePriceExecutor::collectPriceInfoListFromMemory, fieldMappings);
    }

    /**
     * 过滤结算价取价失败的行（原地操作 passedRows）
     */
    private static void filterPricingSuccessRows(SettlePriceValidateResult result) {
        // Successful rows keep their order. Each other row gets a confirm failure carrying its
        // pricing fail reason, or the generic price-failed text when it has no RePriceInfo.
        List<CoupleInfo> successRows = new ArrayList<>();
        String lineStr = FormLang.rowNoField();
        for (CoupleInfo couple : result.getPassedRows()) {
            RePriceInfo rePriceInfo = couple.getRePriceInfo();
            if (rePriceInfo != null && rePriceInfo.isResult()) {
                successRows.add(couple);
            } else {
                if (rePriceInfo != null) {
                    result.addConfirmEntryFailByCouple(couple, Collections.singleton(rePriceInfo.getFailReason()), lineStr);
                } else {
                    result.addConfirmEntryFailByCouple(couple, Collections.singleton(FormLang.priceFailed()), lineStr);
                }

            }
        }
        // The passed list is refilled in place, so the list object behind getPassedRows is the one
        // execute checks and confirms next.
        result.getPassedRows().clear();
        result.getPassedRows().addAll(successRows);
    }

}
