/*
 * Unsettles each source in logHandlers independently. unSettle first rejects a source whose settle
 * bills have a running business flow or a downstream bill from outside this settlement. It then
 * deletes the bills newest first, and deleteBill walks each bill back through unaudit or unsubmit
 * before deleting it. The outcome is written onto the log object: success marks the log and its
 * generated entries as deleted, failure stores the reason on the handler. All touched logs are
 * saved together at the end.
 */
package kd.scmc.ism.model.core.unsettle.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.helper.BizFlowServiceHelper;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.common.utils.OperationUtil;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.flow.sequence.AbstractSequenceExecutor;
import kd.scmc.ism.model.core.unsettle.IUnSettleOper;
import kd.scmc.ism.model.core.unsettle.UnSettleOperSplitter;

/**
 * 反结算执行：按生成的逆序删除源单生成的结算单据（已审核的先反审核，已提交的先撤销），成功后日志置为全部删除（D）
 * <p>
 * 结算单据有运行中的业务流程，或有本次结算以外的下游单据时，不能反结算
 */
public class UnSettleOperExecute implements IUnSettleOper {

	private static final Log log = LogFactory.getLog(UnSettleOperExecute.class);

	/**
	 * deleteBill runs one operation per pass. A bill that needs unaudit, then unsubmit, then
	 * delete uses all three passes. A bill still present after three passes fails with
	 * deleteSettleBillFail.
	 */
	private static final int MAX_STEPS = 3;

	@Override
	public SettleOperResult doSettleOper(UnSettleOperSplitter spo) {
		SettleOperResult result = new SettleOperResult();
		// Logs are collected whether unsettlement succeeded or failed, so failure reasons are
		// saved as well.
		List<DynamicObject> changedLogs = new ArrayList<>(spo.getLogHandlers().size());
		for (Map.Entry<Long, SettleLogHandler> entry : spo.getLogHandlers().entrySet()) {
			Long sourceId = entry.getKey();
			SettleLogHandler logHandler = entry.getValue();
			String failReason = unSettle(logHandler);
			DynamicObject logObj = logHandler.getDataLog();
			if (failReason == null) {
				// The all-deleted status makes UnSettleOperSplitter skip this log on later runs.
				logObj.set(SettleLogConsts.CREATE_STATUS, SettleLogConsts.STATUS_ALL_DELETE);
				for (DynamicObject logEntry : logHandler.getDataLogInfo()) {
					// Entries with settlebillid 0 never produced a bill, so their bill status is
					// left unchanged.
					if (logEntry.getLong(SettleLogConsts.SETTLEBILL_ID) != 0L) {
						logEntry.set(SettleLogConsts.BILL_STATUS, SettleLogConsts.BILL_STATUS_DELETE);
					}
				}
			} else {
				// The reason is recorded in three places: on the handler, so the saved log carries
				// it; in this result; and in the splitter.
				logHandler.setSettleReason(failReason);
				result.addFailInfo(sourceId, failReason);
				spo.addFailInfo(sourceId, failReason);
			}
			changedLogs.add(logObj);
		}
		if (!changedLogs.isEmpty()) {
			SaveServiceHelper.save(changedLogs.toArray(new DynamicObject[changedLogs.size()]));
		}
		return result;
	}

	/**
	 * 反结算一张源单
	 * 
	 * @return 失败原因，成功时为null
	 */
	private String unSettle(SettleLogHandler logHandler) {
		// key 结算单据ID value 单据类型，按生成顺序
		Map<Long, String> settleBills = new LinkedHashMap<>(16);
		// The linked map keeps log entry order. Entries with id 0 or no bill type are left out.
		for (DynamicObject logEntry : logHandler.getDataLogInfo()) {
			long settleBillId = logEntry.getLong(SettleLogConsts.SETTLEBILL_ID);
			String entity = getBillType(logEntry);
			if (settleBillId != 0L && entity != null) {
				settleBills.put(settleBillId, entity);
			}
		}
		// A source that generated no bills counts as successful and is marked deleted without
		// running any operation.
		if (settleBills.isEmpty()) {
			return null;
		}
		List<String> billIdStrs = new ArrayList<>(settleBills.size());
		for (Long billId : settleBills.keySet()) {
			billIdStrs.add(String.valueOf(billId));
		}
		Collection<String> runningBills = BizFlowServiceHelper.getRunningBizFlowByBillIds(billIdStrs);
		// Both checks below run before anything is deleted, so a rejected source keeps all of its
		// settle bills untouched.
		if (runningBills != null && !runningBills.isEmpty()) {
			return ModelLang.existRunningFlowExecution();
		}
		if (hasOtherDownBill(settleBills)) {
			return ModelLang.hasTrackDownBillCanNotDelete();
		}
		// Bills are deleted in reverse generation order. Example: generated 10, 11, 12 are deleted
		// as 12, 11, 10. If 11 fails, 12 is already gone and 10 is kept.
		List<Long> reverseIds = new ArrayList<>(settleBills.keySet());
		for (int i = reverseIds.size() - 1; i >= 0; i--) {
			Long billId = reverseIds.get(i);
			String failReason = deleteBill(settleBills.get(billId), billId);
			if (failReason != null) {
				return failReason;
			}
		}
		return null;
	}

	/**
	 * 结算单据是否有本次结算以外的下游单据
	 */
	private boolean hasOtherDownBill(Map<Long, String> settleBills) {
		// Bills are grouped by entity, so the link tracker is called once per entity.
		Map<String, Set<Long>> entityBillIds = new HashMap<>(16);
		for (Map.Entry<Long, String> settleBill : settleBills.entrySet()) {
			Set<Long> ids = entityBillIds.get(settleBill.getValue());
			if (ids == null) {
				ids = new HashSet<>(16);
				entityBillIds.put(settleBill.getValue(), ids);
			}
			ids.add(settleBill.getKey());
		}
		for (Map.Entry<String, Set<Long>> entry : entityBillIds.entrySet()) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("botp_track_only_bill_link", String.valueOf(true));
			List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes(entry.getKey(),
					entry.getValue().toArray(new Long[0]), option);
			if (nodes == null) {
				continue;
			}
			for (BFRowLinkDownNode node : nodes) {
				// A child row whose bill is one of this source's own settle bills is ignored.
				// Example: bill 10 linking to 11 is fine, while a link to 99 blocks unsettlement.
				Map<BFRowId, BFRowLinkDownNode> children = node.getTNodes();
				if (children == null) {
					continue;
				}
				for (BFRowId childRowId : children.keySet()) {
					if (childRowId != null && !settleBills.containsKey(childRowId.getBillId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 删除一张结算单据：已审核先反审核，已提交先撤销，再删除；单据已不存在时视为已删除
	 */
	private String deleteBill(String entity, Long billId) {
		// The status is queried again on each pass because the previous operation changed it.
		for (int step = 0; step < MAX_STEPS; step++) {
			DynamicObjectCollection bills = QueryServiceHelper.query(entity, "id,billstatus",
					new QFilter("id", "=", billId).toArray());
			// A bill that no longer exists, even on the first pass, counts as already deleted.
			if (bills.isEmpty()) {
				return null;
			}
			String status = bills.get(0).getString("billstatus");
			// "C" leads to unaudit and "B" to unsubmit. Any other status, including null, goes
			// straight to delete.
			String operation = "C".equals(status) ? "unaudit" : ("B".equals(status) ? "unsubmit" : "delete");
			String failReason = executeOperation(entity, billId, operation);
			if (failReason != null) {
				return failReason;
			}
			// Only a successful delete ends the loop early. After unaudit or unsubmit, the loop
			// re-reads the status.
			if ("delete".equals(operation)) {
				return null;
			}
		}
		return ModelLang.deleteSettleBillFail(String.valueOf(billId));
	}

	/**
	 * Runs one operation on one bill. Exceptions are logged and turned into a failure message, so
	 * nothing is thrown to unSettle.
	 */
	private String executeOperation(String entity, Long billId, String operation) {
		try {
			OperationResult opResult = OperationServiceHelper.executeOperate(operation, entity,
					new Object[] { billId }, OperationUtil.getBackCallsOption());
			if (opResult.isSuccess()) {
				return null;
			}
			return ModelLang.deleteSettleBillFail(ModelLang.billExecuteOperUnSuccess(ModelLang.getOperName(operation),
					AbstractSequenceExecutor.getErrorMessage(opResult, billId)));
		} catch (Exception e) {
			log.error(String.format("组织间结算反结算：单据【%s:%s】执行操作【%s】异常：%s", entity, billId, operation,
					ExceptionUtils.getExceptionStackTraceMessage(e)));
			return ModelLang.deleteSettleBillFail(ModelLang.billExecuteOperErro(operation));
		}
	}

	/**
	 * Reads the bill type the same way as the source type: a referenced object gives its number,
	 * any other value gives toString.
	 */
	private String getBillType(DynamicObject logEntry) {
		Object billType = logEntry.get(SettleLogConsts.SETTLEBILL_TYPE);
		if (billType instanceof DynamicObject) {
			return ((DynamicObject) billType).getString("number");
		}
		return billType == null ? null : billType.toString();
	}
}
