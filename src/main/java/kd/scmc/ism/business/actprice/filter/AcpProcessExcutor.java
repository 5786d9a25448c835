/*
 * Runs ordered chains of filter processors over a bill map. doCheckResult gives each processor the
 * same new CheckResult, calls the processors in list order, and stops as soon as the map is empty.
 * The source chain has six steps. The couple chain uses four of them, leaving out
 * SettlePriceOrgInfoProcessor and SingleGenInfoProcessor.
 */
package kd.scmc.ism.business.actprice.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scmc.ism.business.actprice.filter.impl.BillHeadFilterProcessor;
import kd.scmc.ism.business.actprice.filter.impl.FillEntryAndFilterProcessor;
import kd.scmc.ism.business.actprice.filter.impl.SettlePriceOrgInfoProcessor;
import kd.scmc.ism.business.actprice.filter.impl.SingleGenInfoProcessor;
import kd.scmc.ism.business.actprice.filter.impl.TrackDownFilterProcessor;
import kd.scmc.ism.business.actprice.filter.impl.VerifyRecordFilterProcessor;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.common.model.entity.actualprice.CheckResult;

public class AcpProcessExcutor{

    /**
     * billInfos is narrowed in place, so callers read both the returned result and the remaining
     * map. The emptiness check comes after each call, so the first processor runs even on an empty
     * map. An empty processor list returns the new result untouched.
     */
    public static CheckResult doCheckResult(List<AbstractActualPriceProcessor> processors, String entity,
        Map<Long, ActualPriceBillInfo> billInfos){
        CheckResult result = new CheckResult();
        for (AbstractActualPriceProcessor processor : processors) {
            processor.setResult(result);
            processor.process(entity, billInfos);
            if (billInfos.isEmpty()) {
                return result;
            }
        }
        return result;
    }

    public static CheckResult doSrcCheckResult(String entity, Map<Long, ActualPriceBillInfo> billInfos){
        // The list order is the run order, and each step sees only the bills left by the steps
        // before it.
        List<AbstractActualPriceProcessor> srcProcess = new ArrayList<>(16);
        srcProcess.add(new BillHeadFilterProcessor());
        srcProcess.add(new FillEntryAndFilterProcessor());
        srcProcess.add(new SettlePriceOrgInfoProcessor());
        srcProcess.add(new SingleGenInfoProcessor());
        srcProcess.add(new TrackDownFilterProcessor());
        srcProcess.add(new VerifyRecordFilterProcessor());
        return doCheckResult(srcProcess, entity, billInfos);
    }

    /**
     * Used by AcpCoupleInfoSpliter for the couple bills. Its result is separate from the source
     * result and is consulted there only for fail reasons.
     */
    public static CheckResult doCpCheckInfos(String entity, Map<Long, ActualPriceBillInfo> billInfos){
        List<AbstractActualPriceProcessor> srcProcess = new ArrayList<>(16);
        srcProcess.add(new BillHeadFilterProcessor());
        srcProcess.add(new FillEntryAndFilterProcessor());
        srcProcess.add(new TrackDownFilterProcessor());
        srcProcess.add(new VerifyRecordFilterProcessor());
        return doCheckResult(srcProcess, entity, billInfos);
    }
}
