// Replacement of another app's code (fi/cal cost record service, called as
// "fi"/"cal"/"CostRecordCostUpdateService"): the costs that the cost records in the store hold for bill entry
// rows (cal_costrecord_subentity entry rows by bizbillentryid).
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class CostRecordCostUpdateService {

	/**
	 * param: bizbillentryids (bill entry ids), ismainaccount (only records of the main cost account when set).
	 * One map per cost record row: bizbillentryid, actualcost, unitactualcost, materialcost, unitmaterialcost,
	 * localcurrency and baseunit (ids).
	 */
	public List<Map<String, Object>> getRecordCost(Map<String, Object> param) {
		Set<Long> entryIds = new HashSet<>();
		for (Object id : (Collection<?>) param.get("bizbillentryids")) {
			entryIds.add(DynamicObject.toLong(id));
		}
		Object mainAccount = param.get("ismainaccount");
		List<Map<String, Object>> costs = new ArrayList<>();
		for (DynamicObject record : Store.list(CalCostPriceService.COST_RECORD)) {
			if (mainAccount != null && record.getBoolean("ismainaccount") != DynamicObject.toBoolean(mainAccount)) {
				continue;
			}
			for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
				long entryId = DynamicObject.toLong(row.get("bizbillentryid"));
				if (!entryIds.contains(entryId)) {
					continue;
				}
				Map<String, Object> cost = new HashMap<>(8);
				cost.put("bizbillentryid", entryId);
				cost.put("actualcost", row.getBigDecimal("actualcost"));
				cost.put("unitactualcost", row.getBigDecimal("unitactualcost"));
				cost.put("materialcost", row.getBigDecimal("materialcost"));
				cost.put("unitmaterialcost", row.getBigDecimal("unitmaterialcost"));
				cost.put("localcurrency", CalCostPriceService.id(record.get("localcurrency")));
				cost.put("baseunit", CalCostPriceService.id(row.get("baseunit")));
				costs.add(cost);
			}
		}
		return costs;
	}
}
