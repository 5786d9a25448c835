/*
 * Confirms priced settle rows for one batch: the grouped rows are flattened, validated together
 * with a mutex lock, and the rows that pass are split by price source into actual-cost and
 * non-actual-cost groups. Bill maps built from both groups feed the inherited confirm transaction,
 * with any bill found in both groups kept only on the non-actual side.
 */
package kd.scmc.ism.model.batexec.handle.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.common.entity.CoupleInfo;
import kd.scmc.ism.common.entity.SettlePriceValidateResult;
import kd.scmc.ism.common.model.entity.SettlePriceRowInfo;
import kd.scmc.ism.common.utils.IsmMutexLock;
import kd.scmc.ism.formplugin.dynpage.validate.SettlePriceBatchValidator;

/**
 * 核价信息确认执行器
 */
public class SettlePriceConfirmExecutor extends AbstractSettlePriceExecutor {

    /**
     * 批次id
     */
    private final Long batchId;

    public SettlePriceConfirmExecutor(Long batchId) {
        this.batchId = batchId;
    }

    @Override
    public SettlePriceValidateResult execute(List<List<SettlePriceRowInfo>> elements) {
        // The lock is handed to validation; this method releases it only when an exception
        // escapes, and on a normal return it is not released here.
        IsmMutexLock lock = new IsmMutexLock();
        try {
            List<SettlePriceRowInfo> flattenedElements = flatten(elements);
            return doConfirm(flattenedElements, lock);
        } catch (Exception e) {
            lock.releaseLock();
            throw e;
        }
    }

    private SettlePriceValidateResult doConfirm(List<SettlePriceRowInfo> pricedData, IsmMutexLock lock) {
        // 校验表格数据
        SettlePriceValidateResult validateResult = SettlePriceBatchValidator.validate(pricedData, lock, true);

        List<CoupleInfo> passedRows = validateResult.getPassedRows();
        // When no row passes, nothing is persisted and the validation result, with its errors, is
        // returned as is.
        if (passedRows.isEmpty()) {
            // 全部行都报错，则不进行保存操作
            return validateResult;
        }

        // 按定价来源拆分：实际成本、非实际成本
        List<CoupleInfo> actualCostRows = new ArrayList<>(16);
        List<CoupleInfo> nonActualCostRows = new ArrayList<>(16);
        splitByPriceSource(passedRows, actualCostRows, nonActualCostRows);

        // 数据持久化

        Map<Long, String> actualBillMap = collectBillMap(actualCostRows);
        Map<Long, String> nonActualBillMap = collectBillMap(nonActualCostRows);
        // 同一单据同时出现在两组中时，只保留在非实际成本组中
        Set<Long> overlapKeys = new HashSet<>(actualBillMap.keySet());
        // Example: actual-cost bills {1, 2} and non-actual bills {2, 3} give overlap {2}, so the
        // actual-only map keeps just bill 1 while the non-actual map still holds 2 and 3; the row
        // lists themselves are passed on unchanged.
        overlapKeys.retainAll(nonActualBillMap.keySet());
        Map<Long, String> actualExclusiveBillMap = new HashMap<>(actualBillMap);
        overlapKeys.forEach(actualExclusiveBillMap::remove);

        executeConfirmTransaction(batchId, actualCostRows, nonActualCostRows, actualExclusiveBillMap, nonActualBillMap,
                AbstractSettlePriceExecutor::collectPriceInfoList, validateResult.getFieldMappings());

        return validateResult;
    }

}
