/*
 * Starts the configured business flow for each settle bill recorded in the request's settle logs.
 * Only logs whose create status is all success or all saved are read. Each log entry that has both
 * a flow and a non-zero settle bill id is passed to triggerBizFlow. That method skips flows that
 * are already running or finished and logs a failure instead of throwing it.
 */
package kd.scmc.ism.business.action.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.helper.BizFlowServiceHelper;
import kd.scmc.ism.business.helper.SettleLogHelper;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;

/**
 * 触发结算单据的业务流程：结算日志中生成成功的结算单据，若生单方案配置了业务流程，则触发该流程
 * <p>
 * 正在运行或已完成的流程不再触发；触发失败只记录日志，不影响结算结果
 * </p>
 */
public class BizFlowExecuteAction extends AbstractSettleAction {

	@Override
	protected boolean isSkipAction() {
		// With no logs in the request there are no bills whose flows could be started.
		return super.isSkipAction() || CommonUtils.mapIsEmpty(getReqContext().getAllLogs());
	}

	@Override
	protected void doAction() {
		for (SettleLogHandler logHandler : getReqContext().getAllLogs().values()) {
			String createStatus = logHandler.getDataLog().getString(SettleLogConsts.CREATE_STATUS);
			// Only logs whose settle bills were all saved or all executed start their flows.
			if (!SettleLogConsts.STATUS_ALL_SUCCESS.equals(createStatus)
					&& !SettleLogConsts.STATUS_ALL_SAVE_SUCCESS.equals(createStatus)) {
				continue;
			}
			// Each entry is one settle bill. An entry without a flow reference, or with a settle
			// bill id of 0, is skipped.
			for (DynamicObject logEntry : logHandler.getDataLogInfo()) {
				DynamicObject bizFlow = logEntry.getDynamicObject("bizflow");
				long settleBillId = logEntry.getLong(SettleLogConsts.SETTLEBILL_ID);
				if (bizFlow == null || settleBillId == 0L) {
					continue;
				}
				triggerBizFlow(SettleLogHelper.getSettleBillType(logEntry), String.valueOf(settleBillId),
						bizFlow.getString("number"));
			}
		}
	}

	/**
	 * Checks for a running or finished flow first, so running this action again does not start a
	 * second instance for the same bill and flow.
	 */
	private void triggerBizFlow(String billType, String billId, String flowNumber) {
		if (BizFlowServiceHelper.isRunningBizFlow(billId, flowNumber)
				|| BizFlowServiceHelper.isFinishedBizFlow(billId, flowNumber)) {
			log.info(String.format("组织间结算：单据【%s:%s】的业务流程【%s】正在运行或已完成。", billType, billId, flowNumber));
			return;
		}
		Map<String, Object> bizFlowParam = new HashMap<>(0);
		// Any exception is caught and logged, so one failed trigger does not stop the entries
		// after it.
		try {
			BizFlowServiceHelper.triggerBizFlow(billType, billId, flowNumber, bizFlowParam);
		} catch (Exception e) {
			log.error(String.format("组织间结算：单据【%s:%s】触发业务流程【%s】失败：%s", billType, billId, flowNumber,
					ExceptionUtils.getExceptionStackTraceMessage(e)));
		}
	}
}
