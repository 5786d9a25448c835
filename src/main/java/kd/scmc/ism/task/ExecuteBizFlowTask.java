/*
 * Scheduled task that starts one business flow for one bill, taking the bill type, bill id, flow
 * key and an optional JSON parameter map from the task parameters. It refuses to start a flow that
 * is already running or already finished for that bill. Otherwise it triggers the flow and turns
 * any failure into a business exception whose text carries every input and the full stack trace.
 */
package kd.scmc.ism.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.helper.BizFlowServiceHelper;
import kd.scmc.ism.lang.TaskLang;

public class ExecuteBizFlowTask extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {

        // Each value is cast to String, so a non-string entry fails here with a
        // ClassCastException.
        String billType = (String) params.get("entityType");
        String billId = (String) params.get("id");
        String flowNumber = (String) params.get("bizFlowKey");
        String paramsJson = (String) params.get("params");
        Map<String, Object> bizFlowParam = null;

        if (paramsJson != null) {
            bizFlowParam = SerializationUtils.fromJsonString(paramsJson, Map.class);

        } else {
            // An absent params entry becomes an empty map rather than null for the trigger call.
            bizFlowParam = new HashMap<>(0);

        }

        // 单据的业务流程正在执行中则抛出异常，提示不能在此时触发同一个业务流程
        if (BizFlowServiceHelper.isRunningBizFlow(billId, flowNumber)) {
            throw new KDBizException(TaskLang.bizflowIsRunning());
        }

        // 不能重复触发已完成的业务流程
        if (BizFlowServiceHelper.isFinishedBizFlow(billId, flowNumber)) {
            throw new KDBizException(TaskLang.bizflowIsFinished());
        }

        try {
            BizFlowServiceHelper.triggerBizFlow(billType, billId, flowNumber, bizFlowParam);

        } catch (Exception e) {
            // The message lists the type, id, flow key, parameter map and stack trace in that
            // order.
            String bizflowTaskErroTemplate =
                ResManager.loadKDString("执行业务流程失败：单据类型%1s，单据ID%2s，业务流程标识%3s，业务参数%4s\n失败信息：%5s",
                    "bizFlowTaskErroTemplate", "scmc-ism-form");
            String informationTemplate =
                String.format(bizflowTaskErroTemplate, billType, billId, flowNumber, bizFlowParam,
                    ExceptionUtils.getExceptionStackTraceMessage(e));

            throw new KDBizException(informationTemplate);
        }
    }
}
