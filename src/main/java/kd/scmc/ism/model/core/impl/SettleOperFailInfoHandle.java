/*
 * Handles bills that a settle or unsettle run could not process: it turns the splitter's failures
 * into a SettleOperResult and writes one ism_settle_fail_log row per failed bill. For settle, the
 * result covers only parse failures, while the log takes every reason the splitter holds. For
 * unsettle, the result covers the splitter's reasons, and the log also takes the failures of the
 * operation itself. All rows written in one call share a single creation time.
 */
package kd.scmc.ism.model.core.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.core.settle.ISettleOper;
import kd.scmc.ism.model.core.settle.SettleOperSplitter;
import kd.scmc.ism.model.core.unsettle.IUnSettleOper;
import kd.scmc.ism.model.core.unsettle.UnSettleOperSplitter;

/**
 * 失败信息处理：返回拆分时不能处理的源单的失败信息，并把本次全部失败记入结算失败日志（ism_settle_fail_log）
 */
public class SettleOperFailInfoHandle implements ISettleOper, IUnSettleOper {

	private static final Log log = LogFactory.getLog(SettleOperFailInfoHandle.class);

	@Override
	public SettleOperResult doSettleOper(SettleOperSplitter spo) {
		// Only parse-failure ids go into the result; their reasons come from the reason map, so an
		// id with no reason there gets null.
		SettleOperResult result = buildResult(spo.getParseFailIds(), spo.getFailIdAndReason());
		saveFailLogs("settle", spo.getFailIdAndReason(), null, spo.getBillType());
		return result;
	}

	@Override
	public SettleOperResult doSettleOper(UnSettleOperSplitter spo) {
		SettleOperResult result = buildResult(spo.getFailIdAndReason().keySet(), spo.getFailIdAndReason());
		Map<Long, String> allFailInfos = new LinkedHashMap<>(spo.getFailIdAndReason());
		// putAll lets an operation failure replace the split-time reason for the same bill; that
		// bill keeps the position where it first appeared.
		allFailInfos.putAll(spo.getOperFailInfos());
		saveFailLogs("unsettle", allFailInfos, spo.getSourceTypes(), null);
		return result;
	}

	private SettleOperResult buildResult(Set<Long> parseFailIds, Map<Long, String> failIdAndReason) {
		SettleOperResult result = new SettleOperResult();
		for (Long billId : parseFailIds) {
			result.addFailInfo(billId, failIdAndReason.get(billId));
		}
		return result;
	}

	private void saveFailLogs(String operType, Map<Long, String> failIdAndReason, Map<Long, String> sourceTypes,
			String sourceType) {
		// With no failures, no log rows are built and no save is attempted.
		if (failIdAndReason.isEmpty()) {
			return;
		}
		Date now = new Date();
		List<DynamicObject> failLogs = new ArrayList<>(failIdAndReason.size());
		for (Map.Entry<Long, String> failInfo : failIdAndReason.entrySet()) {
			DynamicObject failLog = BusinessDataServiceHelper.newDynamicObject("ism_settle_fail_log");
			failLog.set("sourceid", failInfo.getKey());
			// Unsettle takes each bill's own source type from the map, while settle writes the
			// splitter's single bill type on every row.
			failLog.set("sourcetype", sourceTypes == null ? sourceType : sourceTypes.get(failInfo.getKey()));
			failLog.set("opertype", operType);
			failLog.set("failreason", CommonUtils.cutStr(failInfo.getValue(), 2000));
			failLog.set("createdate", now);
			failLogs.add(failLog);
		}
		try {
			SaveServiceHelper.save(failLogs.toArray(new DynamicObject[failLogs.size()]));
		} catch (Exception e) {
			// The fail log is only a record; a failure to write it does not change the result.
			log.error("组织间结算失败日志记录失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}
}
