/*
 * Re-runs the operations on settle bills that were already generated. It takes the generated bill
 * models from the request context and adds their data packages to a new batch flow executor as
 * unsaved bills. The executor runs them in the bill generation order, and the batch result is
 * passed to updateLogAndResult to refresh the settle logs and the operation result.
 */
package kd.scmc.ism.business.action.impl;

import java.util.Map;

import kd.scmc.ism.common.result.BatchBillOpResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.flow.BillBatchFlowExecutor;

/**
 * 重新结算：对结算日志中已生成的结算单据，按生成顺序重新执行单据操作，并更新日志和结果
 * <p>
 * 请求上下文由历史结算日志和已生成的结算单据构建，不再匹配和取价
 * </p>
 */
public class BillOperRedoAction extends AbstractUpdLogAction {

	@Override
	protected void doAction() {
		// 记录该操作名称
		doOperLogRecord(ModelLang.resettleOp());
		// The operation name is recorded before the empty check, so a redo is logged even when
		// there is nothing to re-run.
		Map<Long, SettleBillModel> gbillModels = getReqContext().getGenerateBillModels();
		if (CommonUtils.mapIsEmpty(gbillModels)) {
			return;
		}
		BillBatchFlowExecutor executor = new BillBatchFlowExecutor();
		for (SettleBillModel billModel : gbillModels.values()) {
			executor.addNoSavedBill(billModel.getObj());
		}
		// The execution order comes from getBillGenSequence, not from the iteration order of the
		// map.
		BatchBillOpResult positiveExecute = executor.positiveExecute(getBillGenSequence());
		updateLogAndResult(positiveExecute);
	}
}
