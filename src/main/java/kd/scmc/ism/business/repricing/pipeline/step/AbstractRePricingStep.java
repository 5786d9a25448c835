/*
 * Holds the repricing context for a pipeline step and groups repricing results by the bills they
 * come from. The final execute stores the context and then runs the subclass's doExecute, so
 * subclass code can read context and getMapCfg. Both grouping helpers give a same-source result
 * the key supply bill id plus first demand bill id. groupByBillIdComboKey puts diff-source results
 * in a second map, while groupByBillPrefixKey puts every result in one map and keeps the two kinds
 * apart with a prefix.
 */
package kd.scmc.ism.business.repricing.pipeline.step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.business.repricing.entity.RePricingResult;
import kd.scmc.ism.business.repricing.pipeline.IRePricingStep;
import kd.scmc.ism.business.repricing.pipeline.RePricingContext;
import kd.scmc.ism.common.utils.tuple.IsmPair;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 定价计算管道抽象步骤
 */
public abstract class AbstractRePricingStep implements IRePricingStep {

    /**
     * 日志对象
     */
    protected static final Log logger = LogFactory.getLog(AbstractRePricingStep.class);

    /**
     * 定价计算上下文
     */
    protected RePricingContext context;

    @Override
    public final void execute(RePricingContext context) {
        // The context is stored before doExecute so subclass logic can read it, and each call
        // overwrites it, so a step instance only ever holds the context of its latest run.
        this.context = context;
        doExecute();
    }

    /**
     * 实现具体步骤逻辑
     */
    protected abstract void doExecute();

    /**
     * 获取映射配置
     */
    protected SettleBillMapCfg getMapCfg() {
        // Returns null when execute has not yet stored a context.
        return context != null ? context.getMapCfg() : null;
    }

    /**
     * 分组：同源的按“供应单据id_需求单据id”分组，非同源的按差异源分组key分组
     */
    protected IsmPair<Map<String, List<RePricingResult>>, Map<String, List<RePricingResult>>> groupByBillIdComboKey(
            List<RePricingResult> results) {
        // Diff-source results are keyed by their diff-source group key, and same-source results by
        // bill-id combo in the map below.
        Map<String, List<RePricingResult>> diffSourceGroups = new HashMap<>(16);
        Map<String, List<RePricingResult>> groupedResults = new HashMap<>(16);

        for (RePricingResult result : results) {
            BillEntryPairGroup source = result.getSource();

            // 检查是否同一源单
            if (source.isSameSrcBill()) {
                // A missing supply entry or an empty demand list gives id 0, and only the first
                // demand entry counts, so supply bill 101 with demand bills 202 and 303 gives the
                // key "101_202".
                long supBillId = source.getSupplyEntry() != null ? source.getSupplyEntry().getBillId() : 0L;
                long demBillId =
                        !source.getDemandEntries().isEmpty() ? source.getDemandEntries().get(0).getBillId() : 0L;
                String comboKey = supBillId + "_" + demBillId;

                groupedResults.computeIfAbsent(comboKey, k -> new ArrayList<>()).add(result);
            } else {
                // 不同源单的分组
                String diffKey = String.valueOf(source.getDiffSourceGroupKey());
                diffSourceGroups.computeIfAbsent(diffKey, k -> new ArrayList<>()).add(result);

            }
        }

        // The first element holds the same-source groups and the second holds the diff-source
        // groups.
        return new IsmPair<>(groupedResults, diffSourceGroups);
    }

    /**
     * 按“同源=same_供应单据id_需求单据id，非同源=diff_差异源分组key”进行分组
     */
    protected Map<String, List<RePricingResult>> groupByBillPrefixKey(List<RePricingResult> results) {
        Map<String, List<RePricingResult>> groupedResults = new HashMap<>(16);

        for (RePricingResult result : results) {
            BillEntryPairGroup source = result.getSource();
            String groupKey;

            // 根据是否同源单确定分组键
            if (source.isSameSrcBill()) {
                long supBillId = source.getSupplyEntry() != null ? source.getSupplyEntry().getBillId() : 0L;
                long demBillId =
                        !source.getDemandEntries().isEmpty() ? source.getDemandEntries().get(0).getBillId() : 0L;
                // The "same_" and "diff_" prefixes keep the two kinds of key from colliding in
                // this single map, so supply 101 and demand 202 give "same_101_202".
                groupKey = "same_" + supBillId + "_" + demBillId;
            } else {
                groupKey = "diff_" + source.getDiffSourceGroupKey();
            }

            groupedResults.computeIfAbsent(groupKey, k -> new ArrayList<>(16)).add(result);
        }

        return groupedResults;
    }
}
