/*
 * Finds the settlement bills that a source bill produced by reading its settlement log entries,
 * and resolves the relation path entries those logs point at. getAllSettleBillBySingle groups log
 * entries by bill entity and bill ID, then loads each entity's bills in one cached batch. When
 * source entry IDs are given, it keeps only bills whose mapped source-entry field matches one of
 * them, using SettleBillMapCfg. The bill entity on each log entry is read through
 * SettleLogHelper.getSettleBillType. toLong and getId normalise IDs that may arrive as numbers,
 * strings or data objects.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;

/**
 * 结算单查询助手类
 */
public class SettleBillQueryHelper {

	/**
	 * 结算单实体标识
	 */
	public static final String KEY_BILL_TYPE = "billtype";

	/**
	 * 结算单ID
	 */
	public static final String KEY_BILL_ID = "billid";

	/**
	 * 结算单编号
	 */
	public static final String KEY_BILL_NO = "billno";

	/**
	 * 供需关系类型
	 */
	public static final String KEY_RELATION_TYPE = "relationtype";

	/**
	 * 结算单数据
	 */
	public static final String KEY_BILL = "bill";

	private SettleBillQueryHelper() {
	}

	/**
	 * 按结算日志分录记录的结算路径，获取结算关系的路径分录
	 * 
	 * @param settleLogs 结算日志（含分录的 settlerelation、settlepath）
	 * @return 路径分录ID - 结算关系路径分录
	 */
	public static Map<Long, DynamicObject> getPathEntyMap(Collection<DynamicObject> settleLogs) {
		// The result is keyed by path entry ID. When no log entry is usable it stays empty and no
		// relation is loaded.
		Map<Long, DynamicObject> pathEntries = new HashMap<>(16);
		Set<Object> relationIds = new HashSet<>(16);
		Set<Long> pathIds = new HashSet<>(16);
		for (DynamicObject settleLog : settleLogs) {
			for (DynamicObject logEntry : settleLog.getDynamicObjectCollection(SettleLogConsts.ENTRYE)) {
				long pathId = logEntry.getLong(SettleLogConsts.SETTLE_PATH);
				// A relation held as a data object yields its primary key. A numeric zero counts
				// as unset, so that log entry is skipped.
				Object relationId = getId(logEntry.get(SettleLogConsts.SETTLE_RELATION));
				if (pathId == 0L || relationId == null) {
					continue;
				}
				pathIds.add(pathId);
				relationIds.add(relationId);
			}
		}
		if (relationIds.isEmpty()) {
			return pathEntries;
		}
		// All referenced relations are loaded in one cached call rather than one call per log
		// entry.
		Map<Object, DynamicObject> relations = BusinessDataServiceHelper.loadFromCache(relationIds.toArray(),
				"ism_settlerelations");
		for (DynamicObject relation : relations.values()) {
			for (DynamicObject pathEntry : relation.getDynamicObjectCollection("settlerelationdetail")) {
				long pathId = pathEntry.getLong("id");
				// Matching is by path ID alone, so a detail entry is kept if any log named its ID,
				// whichever relation that log referred to.
				if (pathIds.contains(pathId)) {
					pathEntries.put(pathId, pathEntry);
				}
			}
		}
		return pathEntries;
	}

	/**
	 * 查询单据生成的所有结算单
	 * 
	 * @param billId 源单ID
	 * @return 每张结算单一条：billtype、billid、billno、relationtype、bill（结算单数据）
	 */
	public static List<Map<String, Object>> getAllSettleBillBySingle(Object billId) {
		// Null entry IDs mean no entry filter, so every settlement bill found in the logs is
		// returned.
		return getAllSettleBillBySingle(billId, null);
	}

	/**
	 * 查询单据指定分录生成的所有结算单
	 * 
	 * @param billId   源单ID
	 * @param entryIds 源单分录ID，为空时不限分录；空集合时查询不到结算单
	 * @return 每张结算单一条：billtype、billid、billno、relationtype、bill（结算单数据）
	 */
	public static List<Map<String, Object>> getAllSettleBillBySingle(Object billId, Set<Object> entryIds) {
		List<Map<String, Object>> results = new ArrayList<>(16);
		if (billId == null) {
			return results;
		}
		// Only the listed log fields are loaded. The source ID goes through toLong, so a string ID
		// such as "1001" matches the numeric field.
		DynamicObject[] logs = BusinessDataServiceHelper.load(SettleLogConsts.DT,
				"sourceid,entryentity.settlebillid,entryentity.settlebillno,entryentity.settlebilltype,entryentity.relationtype",
				new QFilter(SettleLogConsts.SOURCEBILL_ID, "=", toLong(billId)).toArray());

		// 结算单实体 - 结算单ID - 日志分录
		Map<String, Map<Long, DynamicObject>> logEntries = new LinkedHashMap<>(8);
		// Linked maps keep entities and bills in the order first met in the logs, and that order
		// becomes the order of the result list.
		for (DynamicObject log : logs) {
			for (DynamicObject logEntry : log.getDynamicObjectCollection(SettleLogConsts.ENTRYE)) {
				long settleBillId = logEntry.getLong(SettleLogConsts.SETTLEBILL_ID);
				String billType = SettleLogHelper.getSettleBillType(logEntry);
				if (settleBillId == 0L || billType == null) {
					continue;
				}
				Map<Long, DynamicObject> typeEntries = logEntries.get(billType);
				if (typeEntries == null) {
					typeEntries = new LinkedHashMap<>(8);
					logEntries.put(billType, typeEntries);
				}
				// A bill ID logged twice keeps its first position, but the later log entry
				// replaces the earlier one, so bill number and relation type come from the last
				// one read.
				typeEntries.put(settleBillId, logEntry);
			}
		}
		if (logEntries.isEmpty()) {
			return results;
		}

		Set<Long> srcEntryIds = null;
		SettleBillMapCfg mapCfg = null;
		// Entry IDs that toLong cannot convert are dropped. If none survive, the set is empty,
		// isFromSrcEntries rejects every bill, and the result is empty. The mapping configuration
		// is built only in this case, covering all entities found.
		if (entryIds != null) {
			srcEntryIds = new HashSet<>(entryIds.size());
			for (Object entryId : entryIds) {
				Long id = toLong(entryId);
				if (id != null) {
					srcEntryIds.add(id);
				}
			}
			mapCfg = SettleBillMapCfg.build(logEntries.keySet());
		}

		for (Map.Entry<String, Map<Long, DynamicObject>> typeEntry : logEntries.entrySet()) {
			String billType = typeEntry.getKey();
			Map<Long, DynamicObject> typeEntries = typeEntry.getValue();
			// One cached load per entity, keyed by the Long bill IDs collected above.
			Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(typeEntries.keySet().toArray(),
					billType);
			for (Map.Entry<Long, DynamicObject> logEntry : typeEntries.entrySet()) {
				DynamicObject bill = bills.get(logEntry.getKey());
				// A logged bill that no longer loads is left out of the result.
				if (bill == null) {
					continue;
				}
				if (srcEntryIds != null && !isFromSrcEntries(mapCfg, billType, bill, srcEntryIds)) {
					continue;
				}
				Map<String, Object> result = new HashMap<>(8);
				result.put(KEY_BILL_TYPE, billType);
				result.put(KEY_BILL_ID, logEntry.getKey());
				// The bill number and relation type come from the log entry, not from the loaded
				// bill.
				result.put(KEY_BILL_NO, logEntry.getValue().getString(SettleLogConsts.SETTLEBILL_NO));
				result.put(KEY_RELATION_TYPE, logEntry.getValue().getString(SettleLogConsts.RELATION_TYPE));
				result.put(KEY_BILL, bill);
				results.add(result);
			}
		}
		return results;
	}

	/**
	 * 结算单是否有分录来源于指定的源单分录（按映射配置的来源单据分录ID字段判断）
	 */
	private static boolean isFromSrcEntries(SettleBillMapCfg mapCfg, String billType, DynamicObject bill,
			Set<Long> srcEntryIds) {
		// An empty ID set matches nothing rather than everything.
		if (srcEntryIds.isEmpty()) {
			return false;
		}
		BillFieldInfo srcEntryField = mapCfg.getSrcFieldInfo(billType, "srcbillentryid");
		String entryKey = mapCfg.getFieldKey(billType, "billentry");
		// An entity whose mapping has no source-entry-ID field or no entry key counts as not
		// coming from the given entries, so it is excluded.
		if (srcEntryField == null || entryKey == null) {
			return false;
		}
		DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
		if (entries == null) {
			return false;
		}
		// One matching entry is enough. Each field value is normalised with toLong before the
		// lookup.
		for (DynamicObject entry : entries) {
			Long srcEntryId = toLong(srcEntryField.getValue(bill, entry));
			if (srcEntryId != null && srcEntryIds.contains(srcEntryId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the primary key for a data object and null for a number equal to zero. Any other
	 * value is returned unchanged, including null and strings.
	 */
	private static Object getId(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number && ((Number) value).longValue() == 0L) {
			return null;
		}
		return value;
	}

	/**
	 * A data object is converted through its primary key, and a number through longValue, so 3.7
	 * becomes 3. A string is converted after trimming if it is an optional minus sign followed by
	 * digits, so " 42 " gives 42. Anything else, such as "4a" or null, gives null. A digit string
	 * longer than a long can hold makes Long.valueOf throw.
	 */
	static Long toLong(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
			return Long.valueOf(((String) value).trim());
		}
		return null;
	}
}
