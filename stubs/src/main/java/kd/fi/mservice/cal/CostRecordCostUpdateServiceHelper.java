// Replacement of another app's code (fi/cal cost record update helper): checks whether the cost records of
// bill entry rows may take new amounts, and writes the amounts of settled bills into them
// (cal_costrecord_subentity rows by bizbillentryid; the amount fields are the cal_billfieldmapping rows with
// costupdate set: bill field -> cost field). The outcome goes back to this project through its
// eventual-consistency callback SettlePriceConfirmECService.
package kd.fi.mservice.cal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.stub.Store;

public class CostRecordCostUpdateServiceHelper {

	private static final String COST_RECORD = "cal_costrecord_subentity";

	/**
	 * checkData: entity -> {"billid": ids, "entryids": ids}. Returns JSON {code: 200, data: {fieldMappings:
	 * {entity: [bill fields the cost records take]}, checkResults: [{status, errorCode, errorMessage, suggestion,
	 * billIds, entryIds}]}}: entry rows whose cost record lies in a closed period fail.
	 */
	public String checkCostRecordUpdateValidate(Map<String, Map<String, Set<Long>>> checkData) {
		JSONObject fieldMappings = new JSONObject();
		JSONArray checkResults = new JSONArray();
		for (Map.Entry<String, Map<String, Set<Long>>> entity : checkData.entrySet()) {
			Map<String, String> amountFields = amountFields(entity.getKey());
			fieldMappings.put(entity.getKey(), new ArrayList<>(amountFields.keySet()));
			Set<Long> entryIds = entity.getValue().getOrDefault("entryids", Collections.emptySet());
			Set<Long> closedEntries = new LinkedHashSet<>();
			Set<Long> closedBills = new LinkedHashSet<>();
			for (DynamicObject record : Store.list(COST_RECORD)) {
				if (!record.getBoolean("isperiodclosed")) {
					continue;
				}
				for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
					long entryId = DynamicObject.toLong(row.get("bizbillentryid"));
					if (entryIds.contains(entryId)) {
						closedEntries.add(entryId);
						closedBills.add(DynamicObject.toLong(record.get("bizbillid")));
					}
				}
			}
			JSONObject item = new JSONObject();
			item.put("billIds", new ArrayList<>(closedBills));
			item.put("entryIds", new ArrayList<>(closedEntries));
			if (closedEntries.isEmpty()) {
				item.put("status", "SUCCESS");
			} else {
				item.put("status", "FAIL");
				item.put("errorCode", "PERIOD_CLOSED");
				item.put("errorMessage", "The cost records of these rows lie in a closed costing period.");
				item.put("suggestion", "Reopen the costing period and try again.");
			}
			checkResults.add(item);
		}
		JSONObject data = new JSONObject();
		data.put("fieldMappings", fieldMappings);
		data.put("checkResults", checkResults);
		JSONObject response = new JSONObject();
		response.put("code", 200);
		response.put("data", data);
		return response.toJSONString();
	}

	/**
	 * executeData: entity -> [{billId, entryAmounts: {entryId: {bill field: value}}}]. Writes each row's amounts
	 * into its cost record and registers the callback with {taskLogId, executeTimestamp, executeResults}.
	 */
	@SuppressWarnings("unchecked")
	public void updateCostRecordCostByIsm(long taskLogId, long timestamp,
			Map<String, List<Map<String, Object>>> executeData) {
		Set<Long> doneBills = new LinkedHashSet<>();
		Set<Long> doneEntries = new LinkedHashSet<>();
		Set<Long> missingBills = new LinkedHashSet<>();
		Set<Long> missingEntries = new LinkedHashSet<>();
		for (Map.Entry<String, List<Map<String, Object>>> entity : executeData.entrySet()) {
			Map<String, String> amountFields = amountFields(entity.getKey());
			Map<Long, Map<String, Object>> amountsByEntry = new HashMap<>(16);
			Map<Long, Long> billOfEntry = new HashMap<>(16);
			for (Map<String, Object> bill : entity.getValue()) {
				Long billId = DynamicObject.toLong(bill.get("billId"));
				Map<Long, Map<String, Object>> entryAmounts = (Map<Long, Map<String, Object>>) bill.get("entryAmounts");
				for (Map.Entry<Long, Map<String, Object>> entryAmount : entryAmounts.entrySet()) {
					amountsByEntry.put(DynamicObject.toLong(entryAmount.getKey()), entryAmount.getValue());
					billOfEntry.put(DynamicObject.toLong(entryAmount.getKey()), billId);
				}
			}
			for (DynamicObject record : Store.list(COST_RECORD)) {
				boolean changed = false;
				for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
					long entryId = DynamicObject.toLong(row.get("bizbillentryid"));
					Map<String, Object> amounts = amountsByEntry.remove(entryId);
					if (amounts == null) {
						continue;
					}
					for (Map.Entry<String, String> field : amountFields.entrySet()) {
						if (amounts.containsKey(field.getKey())) {
							row.set(field.getValue(), amounts.get(field.getKey()));
						}
					}
					changed = true;
					doneEntries.add(entryId);
					doneBills.add(billOfEntry.get(entryId));
				}
				if (changed) {
					Store.save(record);
				}
			}
			for (Long entryId : amountsByEntry.keySet()) {
				missingEntries.add(entryId);
				missingBills.add(billOfEntry.get(entryId));
			}
		}
		JSONArray results = new JSONArray();
		if (!doneEntries.isEmpty()) {
			JSONObject done = new JSONObject();
			done.put("status", "SUCCESS");
			done.put("billIds", new ArrayList<>(doneBills));
			done.put("entryIds", new ArrayList<>(doneEntries));
			done.put("modifyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			results.add(done);
		}
		if (!missingEntries.isEmpty()) {
			JSONObject missing = new JSONObject();
			missing.put("status", "FAIL");
			missing.put("errorCode", "NO_COST_RECORD");
			missing.put("errorMessage", "These rows have no cost record.");
			missing.put("suggestion", "Check the costing of these bills.");
			missing.put("billIds", new ArrayList<>(missingBills));
			missing.put("entryIds", new ArrayList<>(missingEntries));
			results.add(missing);
		}
		JSONObject callback = new JSONObject();
		callback.put("taskLogId", taskLogId);
		callback.put("executeTimestamp", timestamp);
		callback.put("executeResults", results);
		CommonParam param = new CommonParam();
		param.put("callbackData", callback.toJSONString());
		ECGlobalSession.register("scmc", "ism", "SettlePriceConfirmECService", param, null, null);
	}

	/** Bill field -> cost record field, for the amounts the entity's cost records take. */
	private static Map<String, String> amountFields(String entity) {
		Map<String, String> fields = new HashMap<>(8);
		for (DynamicObject row : Store.list("cal_billfieldmapping")) {
			if (entity.equals(row.getString("billentity")) && row.getBoolean("costupdate")) {
				fields.put(row.getString("billfield"), row.getString("costfield"));
			}
		}
		return fields;
	}
}
