/*
 * One step of a bill-checking chain. AcpProcessExcutor gives every step the same CheckResult
 * through setResult before calling process, which narrows the bill map in place.
 */
package kd.scmc.ism.business.actprice.filter;

import java.util.Map;

import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.common.model.entity.actualprice.CheckResult;

public abstract class AbstractActualPriceProcessor{

    private CheckResult result;

    public final void setResult(CheckResult result){
        this.result = result;
    }

    /**
     * 传入多张单据，最终留下符合条件的单据
     */
    public abstract void process(String entity, Map<Long, ActualPriceBillInfo> billInfos);

    public CheckResult getResult(){
        return result;
    }

}
