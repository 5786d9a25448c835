// Replacement of another app's code (fi/cal profit center service, called as "fi"/"cal"/"ProfitCenterService"):
// the fixed costing parameters of a profit center, from its bd_profitcenter record in the store (the
// costing org "calorg" and cost account "costaccount" it names).
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class ProfitCenterService {

	/** eid -> {calorg, costaccount} (ids, those set) of the row's profit center, or {errormsg}. */
	public Map<Long, Map<String, Object>> getSettleParamByProfitCenter(List<Map<String, Object>> params) {
		Map<Long, Map<String, Object>> result = new HashMap<>(params.size());
		for (Map<String, Object> param : params) {
			Long eid = DynamicObject.toLong(param.get("eid"));
			Object profitCenterId = param.get("profitcenterid");
			DynamicObject profitCenter = Store.load("bd_profitcenter", profitCenterId);
			Map<String, Object> fixed = new HashMap<>(4);
			if (profitCenter == null) {
				fixed.put("errormsg", String.format("Profit center %s not found.", profitCenterId));
			} else {
				for (String field : new String[] { "calorg", "costaccount" }) {
					if (profitCenter.get(field) != null) {
						fixed.put(field, CalCostPriceService.id(profitCenter.get(field)));
					}
				}
			}
			result.put(eid, fixed);
		}
		return result;
	}
}
