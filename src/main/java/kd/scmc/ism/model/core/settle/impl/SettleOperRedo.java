/*
 * Runs the redo action chain for redoIds. The context is built by createRedo from the splitter's
 * logs and bill models, and the service context by buildOnlyService. It reuses
 * SettleOperExecute.process for error handling and for merging failures.
 */
package kd.scmc.ism.model.core.settle.impl;

import java.util.Set;

import kd.scmc.ism.business.action.SettleActionFactory;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.model.core.settle.ISettleOper;
import kd.scmc.ism.model.core.settle.SettleOperSplitter;

/**
 * 失败重做：对已生成结算单据但单据操作未完成的源单，按历史结算日志重新执行单据操作和业务流程
 */
public class SettleOperRedo implements ISettleOper {

	@Override
	public SettleOperResult doSettleOper(SettleOperSplitter spo) {
		Set<Long> redoIds = spo.getRedoIds();
		// With no redo sources, no redo context is created.
		if (redoIds.isEmpty()) {
			return new SettleOperResult();
		}
		ISMRequestContext reqContext = ISMRequestContext.createRedo(spo.getBillType(), redoIds, spo.getRedoLogs(),
				spo.getRedoBillModels());
		return SettleOperExecute.process(SettleActionFactory.buildRedoActions(), ISMServiceContext::buildOnlyService,
				reqContext, redoIds, spo, "组织间结算重做失败：");
	}
}
