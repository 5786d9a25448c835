// Replacement of another app's code (fi/cal cost price service, called as "fi"/"cal"/"CalCostPriceService"):
// the cost field mapping of bills (cal_billfieldmapping records: billentity, costfield, billfield, costupdate)
// and cost prices from the cost records in the store (cal_costrecord_subentity: head bookdate, localcurrency
// and dimension fields; entry "entry" rows with material, baseunit, unitactualcost, ...).
package kd.fi.cal.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class CalCostPriceService {

	static final String COST_RECORD = "cal_costrecord_subentity";

	/** Bill entity -> cost field -> bill field, for the entities that have a mapping. */
	public Map<String, Map<String, String>> getBillFields(Set<String> billEntities) {
		return billFieldMap(billEntities, false);
	}

	/** Param key -> {price, currency, unit} of the latest cost record fitting the key's parameters. */
	public Map<Object, Map<String, Object>> getPrice(Map<Long, Map<String, Object>> params) {
		Map<Object, Map<String, Object>> prices = new HashMap<>(params.size());
		for (Map.Entry<Long, Map<String, Object>> param : params.entrySet()) {
			Map<String, Object> price = price(param.getValue());
			if (price != null) {
				prices.put(param.getKey(), price);
			}
		}
		return prices;
	}

	/** As getPrice, for callers outside costing; the flag does not change the lookup. */
	public Map<Object, Map<String, Object>> getPrice4ExtSys(String flag, Map<Long, Map<String, Object>> params) {
		return getPrice(params);
	}

	/** The mapping rows of the entities: pricing parameters, or (costUpdate) amounts taken into cost records. */
	static Map<String, Map<String, String>> billFieldMap(Set<String> billEntities, boolean costUpdate) {
		Map<String, Map<String, String>> mapping = new HashMap<>(billEntities.size());
		for (DynamicObject row : Store.list("cal_billfieldmapping")) {
			String entity = row.getString("billentity");
			if (billEntities.contains(entity) && row.getBoolean("costupdate") == costUpdate) {
				mapping.computeIfAbsent(entity, k -> new HashMap<>(8)).put(row.getString("costfield"),
						row.getString("billfield"));
			}
		}
		return mapping;
	}

	private static Map<String, Object> price(Map<String, Object> param) {
		DynamicObject bestRecord = null;
		DynamicObject bestRow = null;
		for (DynamicObject record : Store.list(COST_RECORD)) {
			for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
				if (fits(param, record, row) && (bestRecord == null || !later(bestRecord, record))) {
					bestRecord = record;
					bestRow = row;
				}
			}
		}
		if (bestRow == null) {
			return null;
		}
		Map<String, Object> price = new HashMap<>(4);
		price.put("price", bestRow.getBigDecimal("unitactualcost"));
		price.put("currency", id(bestRecord.get("localcurrency")));
		price.put("unit", id(bestRow.get("baseunit")));
		return price;
	}

	/** Each parameter equals the row's (else the record's) field of that name, where the record has one. */
	private static boolean fits(Map<String, Object> param, DynamicObject record, DynamicObject row) {
		for (Map.Entry<String, Object> p : param.entrySet()) {
			if ("entityobject".equals(p.getKey()) || p.getValue() == null) {
				continue;
			}
			Object value = row.get(p.getKey());
			if (value == null) {
				value = record.get(p.getKey());
			}
			if (value != null && !same(p.getValue(), value)) {
				return false;
			}
		}
		return true;
	}

	/** Whether a was booked after b. */
	private static boolean later(DynamicObject a, DynamicObject b) {
		Date da = a.getDate("bookdate");
		Date db = b.getDate("bookdate");
		return da != null && (db == null || da.after(db));
	}

	static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject || b instanceof DynamicObject || a instanceof Number || b instanceof Number) {
			return DynamicObject.toLong(a) == DynamicObject.toLong(b);
		}
		return String.valueOf(a).equals(String.valueOf(b));
	}

	static Long id(Object value) {
		return value == null ? null : DynamicObject.toLong(value);
	}
}
