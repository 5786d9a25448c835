// Replacement of another app's code (mpscmm/msbd price fetching): the quote scheme of an org for a bill type,
// from the msbd_quotescheme records in the store (org, billentity, scene, conditionentry and resultentry
// rows of billfield -> pricefield; billfield is the bill's field path such as "billentry.material").
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class FetchPriceHelper {

	/**
	 * Org id -> {success, msg} and, on success, the bill fields to read: "header" (head fields and id),
	 * "entry" (entry condition fields with the entry's id and seq) and "allresult" (the fields a quote fills).
	 */
	public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String billType,
			Map<String, Object> otherParam) {
		Map<Long, Map<String, Object>> result = new HashMap<>(orgIds.size());
		for (Long orgId : orgIds) {
			Map<String, Object> keys = new HashMap<>(8);
			DynamicObject scheme = findScheme(orgId, billType, otherParam);
			if (scheme == null) {
				keys.put("success", Boolean.FALSE);
				keys.put("msg", String.format("No quote scheme of org %s for %s.", orgId, billType));
				result.put(orgId, keys);
				continue;
			}
			Set<String> header = new LinkedHashSet<>();
			Set<String> entry = new LinkedHashSet<>();
			header.add("id");
			String entryKey = null;
			for (DynamicObject condition : scheme.getDynamicObjectCollection("conditionentry")) {
				String billField = condition.getString("billfield");
				int dot = billField.indexOf('.');
				if (dot < 0) {
					header.add(billField);
				} else {
					entry.add(billField);
					entryKey = billField.substring(0, dot);
				}
			}
			List<String> allResult = new ArrayList<>();
			for (DynamicObject resultRow : scheme.getDynamicObjectCollection("resultentry")) {
				String billField = resultRow.getString("billfield");
				allResult.add(billField);
				if (entryKey == null && billField.indexOf('.') > 0) {
					entryKey = billField.substring(0, billField.indexOf('.'));
				}
			}
			if (entryKey != null) {
				entry.add(entryKey + ".id");
				entry.add(entryKey + ".seq");
			}
			keys.put("success", Boolean.TRUE);
			keys.put("header", new ArrayList<>(header));
			keys.put("entry", new ArrayList<>(entry));
			keys.put("allresult", allResult);
			result.put(orgId, keys);
		}
		return result;
	}

	/**
	 * The enabled quote scheme for the bill type of the org (a scheme without org serves every org), restricted
	 * to otherParam's "appoint_quotescene" when the scheme names a scene; null when none.
	 */
	public static DynamicObject findScheme(Long orgId, String billType, Map<String, Object> otherParam) {
		Object scene = otherParam == null ? null : otherParam.get("appoint_quotescene");
		DynamicObject common = null;
		for (DynamicObject scheme : Store.list("msbd_quotescheme")) {
			if (Boolean.FALSE.equals(scheme.get("enable")) || !billType.equals(scheme.getString("billentity"))) {
				continue;
			}
			String schemeScene = scheme.getString("scene");
			if (schemeScene != null && !schemeScene.isEmpty() && scene != null && !schemeScene.equals(scene)) {
				continue;
			}
			long schemeOrg = DynamicObject.toLong(scheme.get("org"));
			if (orgId != null && schemeOrg == orgId.longValue()) {
				return scheme;
			}
			if (schemeOrg == 0L && common == null) {
				common = scheme;
			}
		}
		return common;
	}
}
