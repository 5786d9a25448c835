package kd.scmc.ism.model.core.settle.impl;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.action.SettleActionFactory;
import kd.scmc.ism.business.action.SettleActionProcessor;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.model.core.settle.ISettleOper;
import kd.scmc.ism.model.core.settle.SettleOperSplitter;

/**
 * 失败重做：对已生成结算单据但单据操作未完成的源单，按历史结算日志重新执行单据操作和业务流程
 */
public class SettleOperRedo implements ISettleOper {

	private static final Log log = LogFactory.getLog(SettleOperRedo.class);

	@Override
	public SettleOperResult doSettleOper(SettleOperSplitter spo) {
		Set<Long> redoIds = spo.getRedoIds();
		if (redoIds.isEmpty()) {
			return new SettleOperResult();
		}
		ISMRequestContext reqContext = ISMRequestContext.createRedo(spo.getBillType(), redoIds, spo.getRedoLogs(),
				spo.getRedoBillModels());
		try {
			SettleActionProcessor.build(SettleActionFactory.buildRedoActions(), ISMServiceContext.buildOnlyService())
					.doProcess(reqContext);
		} catch (Exception e) {
			log.error("组织间结算重做失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
			String failReason = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
			for (Long billId : redoIds) {
				reqContext.getOperResult().addFailInfo(billId, failReason);
			}
		}
		SettleOperResult result = reqContext.getOperResult();
		spo.addFailInfos(result.getFailReasons());
		return result;
	}
}
