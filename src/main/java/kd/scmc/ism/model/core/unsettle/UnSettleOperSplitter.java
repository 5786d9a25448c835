/*
 * Sorts source bills for unsettlement by their settlement logs. The two factories, by source ids
 * or by log ids, load the same fields and share parse. UnSettleOperExecute consumes logHandlers
 * and DeleteRecordOper consumes recordLogIds. failIdAndReason is filled during parsing, while
 * operFailInfos stays empty until execution calls addFailInfo.
 */
package kd.scmc.ism.model.core.unsettle;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.lang.ModelLang;

/**
 * 反结算拆分：按结算日志把源单分为需要反结算（已生成结算单据：A、E、B、W）和只需删除结算记录（C、U、N）两类，
 * 没有已生成结算单据的源单不能反结算
 */
public class UnSettleOperSplitter {

	/**
	 * Membership in this set decides whether a log's settle bills must be undone.
	 */
	private static final Set<String> GENERATED_STATUS = new HashSet<>(
			Arrays.asList(SettleLogConsts.ALREADY_GENERATE_STATUS));

	/**
	 * Both loaders use these fields, so parse always sees the same columns, including the entries
	 * that SettleLogHandler.load needs.
	 */
	private static final String SELECT_FIELDS = "id,sourceid,sourcenum,sourcetype,createstatus,biztraceno,"
			+ "billfailcause,entryentity.groupkey,entryentity.settlebillid,entryentity.settlebilltype,"
			+ "entryentity.settlebillno,entryentity.bizflow,entryentity.iscreat,entryentity.billstatus,"
			+ "entryentity.failcause";

	/**
	 * key 源单ID value 需要反结算的结算日志
	 */
	private final Map<Long, SettleLogHandler> logHandlers = new LinkedHashMap<>(16);

	/**
	 * 只需删除的结算记录（结算失败的日志）ID
	 */
	private final Set<Long> recordLogIds = new HashSet<>(16);

	/**
	 * key 源单ID value 源单类型
	 */
	private final Map<Long, String> sourceTypes = new HashMap<>(16);

	/**
	 * 没有结算记录、不能反结算的源单及原因
	 */
	private final Map<Long, String> failIdAndReason = new LinkedHashMap<>(16);

	/**
	 * 反结算执行中失败的源单及原因
	 */
	private final Map<Long, String> operFailInfos = new LinkedHashMap<>(16);

	private UnSettleOperSplitter() {
	}

	/**
	 * Null or empty input gives an empty splitter without any query.
	 */
	public static UnSettleOperSplitter doParseByBillIds(Collection<Long> sourceBillIds) {
		UnSettleOperSplitter spo = new UnSettleOperSplitter();
		if (sourceBillIds != null && !sourceBillIds.isEmpty()) {
			DynamicObject[] logs = BusinessDataServiceHelper.load("ism_settlelog", SELECT_FIELDS,
					new QFilter("sourceid", "in", sourceBillIds).toArray());
			spo.parse(sourceBillIds, logs);
		}
		return spo;
	}

	/**
	 * Source ids are taken from the logs that were found, so a log id that loads nothing adds no
	 * source and no failure.
	 */
	public static UnSettleOperSplitter doParseByLogIds(List<Long> logIds) {
		UnSettleOperSplitter spo = new UnSettleOperSplitter();
		if (logIds != null && !logIds.isEmpty()) {
			DynamicObject[] logs = BusinessDataServiceHelper.load("ism_settlelog", SELECT_FIELDS,
					new QFilter("id", "in", logIds).toArray());
			// The set removes duplicates when several logs point to the same source.
			Set<Long> sourceBillIds = new HashSet<>(logs.length);
			for (DynamicObject log : logs) {
				sourceBillIds.add(log.getLong("sourceid"));
			}
			spo.parse(sourceBillIds, logs);
		}
		return spo;
	}

	private void parse(Collection<Long> sourceBillIds, DynamicObject[] logs) {
		for (DynamicObject log : logs) {
			Long sourceId = log.getLong("sourceid");
			// The source type is recorded for every loaded log, including deleted and failed ones.
			sourceTypes.put(sourceId, getSourceType(log));
			String status = log.getString("createstatus");
			if (GENERATED_STATUS.contains(status)) {
				// When a source has several generated logs, only the last one in the array is
				// kept.
				logHandlers.put(sourceId, SettleLogHandler.load(log));
			} else if (!SettleLogConsts.STATUS_ALL_DELETE.equals(status)) {
				recordLogIds.add(log.getLong("id"));
			}
		}
		// A source whose logs are only failed records still lands here as a failure, even though
		// its record logs remain in recordLogIds and are deleted.
		for (Long sourceId : sourceBillIds) {
			if (!logHandlers.containsKey(sourceId)) {
				failIdAndReason.put(sourceId, ModelLang.noSettleBillUnSettleFail());
			}
		}
	}

	/**
	 * sourcetype may be a referenced object, which gives its number, or a plain value, which gives
	 * toString. Null stays null.
	 */
	private String getSourceType(DynamicObject log) {
		Object sourceType = log.get("sourcetype");
		if (sourceType instanceof DynamicObject) {
			return ((DynamicObject) sourceType).getString("number");
		}
		return sourceType == null ? null : sourceType.toString();
	}

	public Map<Long, SettleLogHandler> getLogHandlers() {
		return logHandlers;
	}

	public Set<Long> getRecordLogIds() {
		return recordLogIds;
	}

	public Map<Long, String> getSourceTypes() {
		return sourceTypes;
	}

	/**
	 * 没有结算记录、不能反结算的源单及原因
	 */
	public Map<Long, String> getFailIdAndReason() {
		return failIdAndReason;
	}

	/**
	 * 反结算执行中失败的源单及原因
	 */
	public Map<Long, String> getOperFailInfos() {
		return operFailInfos;
	}

	/**
	 * 记录反结算执行中失败的源单
	 */
	public void addFailInfo(Long sourceId, String failReason) {
		// put replaces any earlier reason for the same source, so the latest reason wins.
		operFailInfos.put(sourceId, failReason);
	}
}
