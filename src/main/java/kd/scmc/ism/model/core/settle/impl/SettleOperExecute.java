/*
 * Runs the full settlement action chain for the splitter's executeIds. process is shared with
 * SettleOperRedo: it runs a list of actions against a request context, turns any exception into a
 * failure for every bill in the batch, and merges the result's failures back into the splitter.
 */
package kd.scmc.ism.model.core.settle.impl;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.action.AbstractSettleAction;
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
		// With no ids, no context is built and the splitter gets no new failures.
		if (executeIds.isEmpty()) {
			return new SettleOperResult();
		}
		ISMRequestContext reqContext = ISMRequestContext.create(spo.getBillType(), executeIds);
		return process(SettleActionFactory.buildSettleActions(), ISMServiceContext::build, reqContext, executeIds, spo,
				"组织间结算执行失败：");
	}

	/**
	 * 执行结算行为并把失败的源单记入拆分结果
	 */
	static SettleOperResult process(List<AbstractSettleAction> actions, Supplier<ISMServiceContext> serviceContext,
			ISMRequestContext reqContext, Set<Long> billIds, SettleOperSplitter spo, String errorTitle) {
		// serviceContext.get() runs inside the try block, so an error while building the service
		// context also fails the whole batch.
		try {
			SettleActionProcessor.build(actions, serviceContext.get()).doProcess(reqContext);
		} catch (Exception e) {
			// A failure of the whole batch fails every bill of it with the error message.
			log.error(errorTitle + ExceptionUtils.getExceptionStackTraceMessage(e));
			// Falls back to the exception class name when there is no message.
			String failReason = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
			for (Long billId : billIds) {
				reqContext.getOperResult().addFailInfo(billId, failReason);
			}
		}
		// The result always comes from the request context, both after success and after the batch
		// was failed above.
		SettleOperResult result = reqContext.getOperResult();
		// Merging through addFailInfos keeps any reason the splitter already held for the same
		// source.
		spo.addFailInfos(result.getFailReasons());
		return result;
	}
}
