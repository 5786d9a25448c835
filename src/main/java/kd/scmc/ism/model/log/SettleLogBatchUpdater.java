/*
 * Accumulates the status and failure reason of each settle bill a source bill produced, then
 * rewrites the matching ism_settlelog records with one load and one save. addSettleStatusInfo is
 * called for every settle bill before updateLogInfo. getLogStatus combines any recorded failure
 * with the calculator's status.
 */
package kd.scmc.ism.model.log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ism.common.utils.SettleLogUtils;

/**
 * 结算日志批量更新：收集各源单结算单据执行后的状态与失败原因，计算日志状态并一次写回已保存的结算日志
 */
public class SettleLogBatchUpdater {

	/**
	 * key 源单ID value 日志状态计算
	 */
	private final Map<Long, SettleLogStatusCalculator> calculators = new LinkedHashMap<>(16);

	/**
	 * key 源单ID value 有失败的结算单据
	 */
	private final Map<Long, Boolean> hasFails = new HashMap<>(16);

	/**
	 * key 结算单据ID value {单据状态, 失败原因}
	 */
	private final Map<Long, String[]> settleBillInfos = new HashMap<>(16);

	public void addSettleStatusInfo(Long srcBillId, long settleBillId, String billStatus, String failReason) {
		SettleLogStatusCalculator calculator = calculators.get(srcBillId);
		if (calculator == null) {
			calculator = new SettleLogStatusCalculator(srcBillId);
			calculators.put(srcBillId, calculator);
		}
		// A bill with no status was never saved and counts as missing.
		calculator.addSettleBillAndStatus(settleBillId,
				StringUtils.isEmpty(billStatus) ? SettleLogStatusCalculator.BILL_DELETE : billStatus);
		// A failure reason or a missing status marks the settle bill as failed.
		boolean fail = StringUtils.isNotEmpty(failReason) || StringUtils.isEmpty(billStatus);
		// The flag is sticky: once any settle bill of a source fails, later successes leave it
		// true.
		hasFails.put(srcBillId, fail || Boolean.TRUE.equals(hasFails.get(srcBillId)));
		// Keyed by settle bill id alone, so a repeated id keeps only the last status and reason.
		settleBillInfos.put(settleBillId, new String[] { billStatus, failReason });
	}

	/**
	 * 源单的日志状态：有结算单据失败时为部分成功（B）
	 * 
	 * @param srcBillId
	 *            源单ID
	 * @return 日志状态，没有结算单据时为null
	 */
	public String getLogStatus(Long srcBillId) {
		SettleLogStatusCalculator calculator = calculators.get(srcBillId);
		if (calculator == null) {
			return null;
		}
		// A failure overrides the calculated status; for example, three audited bills plus one
		// with a reason give B instead of A.
		if (Boolean.TRUE.equals(hasFails.get(srcBillId))) {
			return "B";
		}
		return calculator.calStatus();
	}

	/**
	 * 写回已保存的结算日志：表头生成状态，分录结算单据状态与失败原因
	 */
	public void updateLogInfo() {
		// With nothing recorded there is no query and no save.
		if (calculators.isEmpty()) {
			return;
		}
		DynamicObject[] logs = BusinessDataServiceHelper.load("ism_settlelog",
				"id,sourceid,createstatus,entryentity.settlebillid,entryentity.billstatus,entryentity.failcause",
				new QFilter("sourceid", "in", calculators.keySet()).toArray());
		if (logs == null || logs.length == 0) {
			return;
		}
		for (DynamicObject log : logs) {
			String logStatus = getLogStatus(log.getLong("sourceid"));
			// A null status leaves the header status as it was loaded.
			if (logStatus != null) {
				log.set("createstatus", logStatus);
			}
			for (DynamicObject logEntry : log.getDynamicObjectCollection("entryentity")) {
				String[] info = settleBillInfos.get(logEntry.getLong("settlebillid"));
				// Entries for settle bills not reported in this batch are left unchanged.
				if (info == null) {
					continue;
				}
				logEntry.set("billstatus", SettleLogUtils.tansferToLogStatus(info[0]));
				// An empty reason keeps the fail cause the entry already had; a non-empty reason
				// is shortened by entryErroMsgCutDown before it is stored.
				if (StringUtils.isNotEmpty(info[1])) {
					logEntry.set("failcause", SettleLogUtils.entryErroMsgCutDown(info[1]));
				}
			}
		}
		// Every log loaded above is saved together, including logs whose values did not change.
		SaveServiceHelper.save(logs);
	}
}
