/*
 * Sorts the source bills of one settlement run by their settlement log, so that each bill is
 * routed to exactly one handling path. doParse creates an instance and parses it once. The
 * ISettleOper steps then read the results through the getters: executeIds go to a full settlement,
 * and redoIds, with their logs and loaded settle bills, go to a redo. failIdAndReason is shared
 * and mutable: parsing seeds it and each step adds to it through addFailInfos. parseFailIds keeps
 * apart the failures that came from parsing.
 */
package kd.scmc.ism.model.core.settle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 结算单据拆分：按源单的结算日志把单据分为需要结算、需要重做（已生成结算单据但单据操作未完成）和不能结算三类
 * <p>
 * 没有日志或日志未生成成功（C、D、U、N）的源单重新结算；日志为 B、W 的源单按日志重做单据操作；
 * 日志为 A、E 的源单已结算完成，不能再结算
 */
public class SettleOperSplitter {

	/**
	 * A source with a log in one of these statuses is rejected with alreadyGenerateSettleBill.
	 * This check runs before the redo check, so a source that has both a done log and a redo log
	 * counts as done.
	 */
	private static final Set<String> DONE_STATUS = new HashSet<>(
			Arrays.asList(SettleLogConsts.STATUS_ALL_SUCCESS, SettleLogConsts.STATUS_ALL_SAVE_SUCCESS));

	/**
	 * Any status outside both sets, and a missing log, sends the source to executeIds.
	 */
	private static final Set<String> REDO_STATUS = new HashSet<>(
			Arrays.asList(SettleLogConsts.STATUS_PART_SUCCESS, SettleLogConsts.STATUS_GENERATING));

	private final String billType;

	/**
	 * The linked set keeps the order of the incoming ids, because parse walks billIds in their own
	 * order.
	 */
	private final Set<Long> executeIds = new LinkedHashSet<>(16);

	private final Set<Long> redoIds = new LinkedHashSet<>(16);

	/**
	 * key 源单ID value 重做的结算日志
	 */
	private final Map<Long, SettleLogHandler> redoLogs = new HashMap<>(16);

	/**
	 * key 结算单据ID value 重做的结算单据
	 */
	private final Map<Long, SettleBillModel> redoBillModels = new HashMap<>(16);

	/**
	 * key 源单ID value 失败原因
	 */
	private final Map<Long, String> failIdAndReason = new LinkedHashMap<>(16);

	/**
	 * 拆分时不能结算的源单
	 */
	private final Set<Long> parseFailIds = new HashSet<>(16);

	/**
	 * The constructor is private, so every instance comes from doParse and has already been
	 * parsed.
	 */
	private SettleOperSplitter(String billType) {
		this.billType = billType;
	}

	/**
	 * For null or empty ids, parse returns at once and the splitter stays empty, so every step
	 * sees empty sets and does nothing.
	 */
	public static SettleOperSplitter doParse(Set<Long> billIds, String billType) {
		SettleOperSplitter spo = new SettleOperSplitter(billType);
		spo.parse(billIds);
		return spo;
	}

	private void parse(Set<Long> billIds) {
		if (billIds == null || billIds.isEmpty()) {
			return;
		}
		// One query loads the logs of all ids. The entry fields are included because parseRedo
		// reads settlebillid and settlebilltype from them.
		DynamicObject[] logs = BusinessDataServiceHelper.load("ism_settlelog",
				"id,sourceid,sourcenum,sourcetype,createstatus,biztraceno,direction,entryentity.groupkey,"
						+ "entryentity.settlebillid,entryentity.settlebilltype,entryentity.settlebillno,"
						+ "entryentity.bizflow,entryentity.iscreat,entryentity.billstatus,entryentity.failcause",
				new QFilter("sourceid", "in", billIds).toArray());
		Map<Long, DynamicObject> doneLogs = new HashMap<>(16);
		Map<Long, DynamicObject> redoLogObjs = new HashMap<>(16);
		// When a source has several logs in the same category, put keeps the last one in the
		// loaded array.
		for (DynamicObject log : logs) {
			Long sourceId = log.getLong("sourceid");
			String status = log.getString("createstatus");
			if (DONE_STATUS.contains(status)) {
				doneLogs.put(sourceId, log);
			} else if (REDO_STATUS.contains(status)) {
				redoLogObjs.put(sourceId, log);
			}
		}
		Map<Long, DynamicObject> toRedo = new HashMap<>(16);
		// Every input id lands in exactly one of three places: failIdAndReason, toRedo or
		// executeIds.
		for (Long billId : billIds) {
			if (doneLogs.containsKey(billId)) {
				failIdAndReason.put(billId, ModelLang.alreadyGenerateSettleBill());
			} else if (redoLogObjs.containsKey(billId)) {
				toRedo.put(billId, redoLogObjs.get(billId));
			} else {
				executeIds.add(billId);
			}
		}
		// Redo checks can add more failures, so the snapshot below must come after parseRedo.
		parseRedo(toRedo);
		// The set copies the keys, so failures that steps add later through addFailInfos do not
		// appear here.
		parseFailIds.addAll(failIdAndReason.keySet());
	}

	/**
	 * 加载重做日志中的结算单据；结算单据已不完整（未生成或被删除）或无映射配置的源单不能重做
	 */
	private void parseRedo(Map<Long, DynamicObject> toRedo) {
		if (toRedo.isEmpty()) {
			return;
		}
		// Settle bill ids are grouped by entity number, so each entity is loaded with a single
		// call.
		Map<String, Set<Long>> entityBillIds = new HashMap<>(16);
		for (DynamicObject log : toRedo.values()) {
			for (DynamicObject logEntry : log.getDynamicObjectCollection("entryentity")) {
				long settleBillId = logEntry.getLong("settlebillid");
				DynamicObject settleBillType = logEntry.getDynamicObject("settlebilltype");
				// An entry with id 0 or no bill type is not loaded. No model is then keyed by it,
				// so checkRedoBills rejects its source with alreadyGeneratePartSettleBill.
				if (settleBillId != 0L && settleBillType != null) {
					String entity = settleBillType.getString("number");
					Set<Long> ids = entityBillIds.get(entity);
					if (ids == null) {
						ids = new HashSet<>(16);
						entityBillIds.put(entity, ids);
					}
					ids.add(settleBillId);
				}
			}
		}
		// build is called only with a non-empty entity set. When the set is empty, mapCfg stays
		// null and the loop below has nothing to do.
		SettleBillMapCfg mapCfg = entityBillIds.isEmpty() ? null : SettleBillMapCfg.build(entityBillIds.keySet());
		Map<Long, SettleBillModel> billModels = new HashMap<>(16);
		Set<String> noMapEntities = new HashSet<>(16);
		for (Map.Entry<String, Set<Long>> entry : entityBillIds.entrySet()) {
			// Bills of an entity that has no mapping are not loaded. Their sources are rejected
			// later with notConfigMapping.
			if (mapCfg == null || !mapCfg.isContain(entry.getKey())) {
				noMapEntities.add(entry.getKey());
				continue;
			}
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entry.getKey());
			// Ids that the load does not return get no model, so their sources fail the redo
			// check.
			DynamicObject[] bills = BusinessDataServiceHelper.load(entry.getValue().toArray(), entityType);
			for (DynamicObject bill : bills) {
				SettleBillModel billModel = SettleBillModel.build(bill, mapCfg);
				billModels.put(billModel.getId(), billModel);
			}
		}
		// A source that passes the check gets its redo id, its log handler and its own settle bill
		// models. One that fails gets only a failure reason.
		for (Map.Entry<Long, DynamicObject> redo : toRedo.entrySet()) {
			Long billId = redo.getKey();
			String failReason = checkRedoBills(redo.getValue(), billModels, noMapEntities);
			if (failReason != null) {
				failIdAndReason.put(billId, failReason);
				continue;
			}
			redoIds.add(billId);
			redoLogs.put(billId, SettleLogHandler.load(redo.getValue()));
			// Only the models named in this source's log entries are copied into redoBillModels,
			// so the models of rejected sources never reach the redo step.
			for (DynamicObject logEntry : redo.getValue().getDynamicObjectCollection("entryentity")) {
				SettleBillModel billModel = billModels.get(logEntry.getLong("settlebillid"));
				if (billModel != null) {
					redoBillModels.put(billModel.getId(), billModel);
				}
			}
		}
	}

	/**
	 * Returns the first problem found, walking the entries in order. For each entry the mapping is
	 * checked before presence. Example: entries for bills 10 and 11 where 11 was not loaded gives
	 * alreadyGeneratePartSettleBill.
	 */
	private String checkRedoBills(DynamicObject log, Map<Long, SettleBillModel> billModels, Set<String> noMapEntities) {
		DynamicObjectCollection logEntries = log.getDynamicObjectCollection("entryentity");
		for (DynamicObject logEntry : logEntries) {
			long settleBillId = logEntry.getLong("settlebillid");
			DynamicObject settleBillType = logEntry.getDynamicObject("settlebilltype");
			if (settleBillType != null && noMapEntities.contains(settleBillType.getString("number"))) {
				return ModelLang.notConfigMapping(settleBillType.getString("name"));
			}
			if (!billModels.containsKey(settleBillId)) {
				return ModelLang.alreadyGeneratePartSettleBill();
			}
		}
		return null;
	}

	public String getBillType() {
		return billType;
	}

	/**
	 * These getters hand out the live internal collections. Changes made by callers show up in the
	 * splitter.
	 */
	public Set<Long> getExecuteIds() {
		return executeIds;
	}

	public Set<Long> getRedoIds() {
		return redoIds;
	}

	public Map<Long, SettleLogHandler> getRedoLogs() {
		return redoLogs;
	}

	public Map<Long, SettleBillModel> getRedoBillModels() {
		return redoBillModels;
	}

	/**
	 * 失败的源单及原因，包含拆分时不能结算的源单和各环节记录的失败
	 */
	public Map<Long, String> getFailIdAndReason() {
		return failIdAndReason;
	}

	/**
	 * 记录环节执行中失败的源单，已有失败原因的不覆盖
	 */
	public void addFailInfos(Map<Long, String> failInfos) {
		// The first reason for a source wins. Example: source 5, rejected during parsing, keeps
		// its parse reason even if a later step reports a different one.
		for (Map.Entry<Long, String> failInfo : failInfos.entrySet()) {
			if (!failIdAndReason.containsKey(failInfo.getKey())) {
				failIdAndReason.put(failInfo.getKey(), failInfo.getValue());
			}
		}
	}

	/**
	 * 拆分时不能结算的源单
	 */
	public Set<Long> getParseFailIds() {
		return parseFailIds;
	}
}
