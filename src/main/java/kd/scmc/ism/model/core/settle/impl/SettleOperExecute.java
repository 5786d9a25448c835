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
 * 结算执行：对需要结算的源单执行完整的结算行为（判定、匹配、生单、定价、单据操作、业务流程）
 */
public class SettleOperExecute implements ISettleOper {

	private static final Log log = LogFactory.getLog(SettleOperExecute.class);

	@Override
	public SettleOperResult doSettleOper(SettleOperSplitter spo) {
		Set<Long> executeIds = spo.getExecuteIds();
		if (executeIds.isEmpty()) {
			return new SettleOperResult();
		}
		ISMRequestContext reqContext = ISMRequestContext.create(spo.getBillType(), executeIds);
		try {
			SettleActionProcessor.build(SettleActionFactory.buildSettleActions(), ISMServiceContext.build())
					.doProcess(reqContext);
		} catch (Exception e) {
			// A failure of the whole batch fails every bill of it with the error message.
			log.error("组织间结算执行失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
			String failReason = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
			for (Long billId : executeIds) {
				reqContext.getOperResult().addFailInfo(billId, failReason);
			}
		}
		SettleOperResult result = reqContext.getOperResult();
		spo.addFailInfos(result.getFailReasons());
		return result;
	}
}
