/*
 * Reads settlement logs in two ways. getSuccessLogByBillIds loads the logs of the given source
 * bills whose create status counts as success, keyed by source bill ID. getGenerateBillsFromLog
 * groups the settlement bills a log recorded by entity. getSettleBillType resolves the entity of a
 * log entry, and SettleBillQueryHelper uses it too, so both read log entries the same way.
 */
package kd.scmc.ism.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.consts.config.SettleLogConsts;

/**
 * 结算日志查询助手类
 */
public class SettleLogHelper {

	/**
	 * 生成成功的结算日志状态：全部成功、全部保存成功
	 */
	private static final String[] SUCCESS_STATUS = { SettleLogConsts.STATUS_ALL_SUCCESS,
			SettleLogConsts.STATUS_ALL_SAVE_SUCCESS };

	/**
	 * The property list for the log load; any field read from the returned logs must appear here.
	 */
	private static final String LOG_FIELDS = "sourceid,sourcenum,sourcetype,createstatus,"
			+ "entryentity.settlebillid,entryentity.settlebillno,entryentity.settlebilltype,entryentity.iscreat";

	private SettleLogHelper() {
	}

	/**
	 * 查询源单生成成功的结算日志
	 * 
	 * @param billIds 源单ID
	 * @return 源单ID - 结算日志，没有成功日志的源单不在结果中
	 */
	public static Map<Long, DynamicObject> getSuccessLogByBillIds(Collection<Long> billIds) {
		Map<Long, DynamicObject> logs = new HashMap<>(16);
		// Null or empty input returns an empty map without running a query.
		if (billIds == null || billIds.isEmpty()) {
			return logs;
		}
		QFilter filter = new QFilter(SettleLogConsts.SOURCEBILL_ID, "in", new HashSet<>(billIds))
				.and(SettleLogConsts.CREATE_STATUS, "in", SUCCESS_STATUS);
		DynamicObject[] logObjs = BusinessDataServiceHelper.load(SettleLogConsts.DT, LOG_FIELDS, filter.toArray());
		for (DynamicObject logObj : logObjs) {
			// If a source bill has several successful logs, the last one loaded replaces the
			// others in the map.
			logs.put(logObj.getLong(SettleLogConsts.SOURCEBILL_ID), logObj);
		}
		return logs;
	}

	/**
	 * 结算日志记录的已生成结算单
	 * 
	 * @param log 结算日志
	 * @return 结算单实体标识 - 结算单ID
	 */
	public static Map<String, Set<Object>> getGenerateBillsFromLog(DynamicObject log) {
		Map<String, Set<Object>> bills = new LinkedHashMap<>(8);
		DynamicObjectCollection logEntries = log.getDynamicObjectCollection(SettleLogConsts.ENTRYE);
		for (DynamicObject logEntry : logEntries) {
			long billId = logEntry.getLong(SettleLogConsts.SETTLEBILL_ID);
			String billType = getSettleBillType(logEntry);
			// Entries with no bill ID or no entity are skipped. IDs are stored as Long, and
			// duplicates collapse within each entity's set.
			if (billId == 0L || billType == null) {
				continue;
			}
			Set<Object> billIds = bills.get(billType);
			if (billIds == null) {
				billIds = new HashSet<>(8);
				bills.put(billType, billIds);
			}
			billIds.add(billId);
		}
		return bills;
	}

	/**
	 * 日志分录上的结算单实体标识
	 */
	public static String getSettleBillType(DynamicObject logEntry) {
		Object billType = logEntry.get(SettleLogConsts.SETTLEBILL_TYPE);
		// For a data object the entity is its number, falling back to the primary key as text when
		// number is null. Any other non-null value is used through toString.
		if (billType instanceof DynamicObject) {
			DynamicObject billTypeObj = (DynamicObject) billType;
			String number = billTypeObj.getString("number");
			return number != null ? number : String.valueOf(billTypeObj.getPkValue());
		}
		return billType == null ? null : billType.toString();
	}
}
