// Replacement of another app's code (mpscmm/msbd quote service, called as "mpscmm"/"msbd"/"QuoteService"):
// quotes bill rows against the org's price lists (msbd_pricelist records: org, currency, enable and an
// entryentity of price rows) by the org's quote scheme (see FetchPriceHelper).
package kd.mpscmm.msbd.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;

public class QuoteService {

	/**
	 * Org id -> {success, msg} and, for each quoted row, "billId$$entryId$$seq$$field" -> the price row's value
	 * for each result field of the scheme (base data as ids). Rows no price row fits are left out.
	 */
	public Map<Long, Map<String, Object>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> rowsByOrg,
			String billType, Map<String, Object> otherParam) {
		Map<Long, Map<String, Object>> result = new HashMap<>(rowsByOrg.size());
		for (Map.Entry<Long, List<Map<String, Object>>> orgRows : rowsByOrg.entrySet()) {
			Long orgId = orgRows.getKey();
			Map<String, Object> quotes = new HashMap<>(16);
			result.put(orgId, quotes);
			DynamicObject scheme = FetchPriceHelper.findScheme(orgId, billType, otherParam);
			if (scheme == null) {
				quotes.put("success", Boolean.FALSE);
				quotes.put("msg", String.format("No quote scheme of org %s for %s.", orgId, billType));
				continue;
			}
			quotes.put("success", Boolean.TRUE);
			List<DynamicObject> priceLists = priceLists(orgId);
			for (Map<String, Object> row : orgRows.getValue()) {
				quoteRow(scheme, priceLists, row, quotes);
			}
		}
		return result;
	}

	private static void quoteRow(DynamicObject scheme, List<DynamicObject> priceLists, Map<String, Object> row,
			Map<String, Object> quotes) {
		String entryKey = null;
		for (String key : row.keySet()) {
			// the entry is the one whose seq the row carries
			if (key.endsWith(".seq")) {
				entryKey = key.substring(0, key.length() - 4);
			}
		}
		for (DynamicObject priceList : priceLists) {
			for (DynamicObject priceRow : priceList.getDynamicObjectCollection("entryentity")) {
				if (!fits(scheme, row, priceList, priceRow)) {
					continue;
				}
				String prefix = row.get("id") + "$$" + (entryKey == null ? null : row.get(entryKey + ".id")) + "$$"
						+ (entryKey == null ? null : row.get(entryKey + ".seq")) + "$$";
				for (DynamicObject resultRow : scheme.getDynamicObjectCollection("resultentry")) {
					String billField = resultRow.getString("billfield");
					String field = billField.substring(billField.lastIndexOf('.') + 1);
					Object value = value(priceList, priceRow, resultRow.getString("pricefield"));
					if (value instanceof DynamicObject) {
						value = DynamicObject.toLong(((DynamicObject) value).getPkValue());
					}
					if (value != null) {
						quotes.put(prefix + field, value);
					}
				}
				return;
			}
		}
	}

	private static boolean fits(DynamicObject scheme, Map<String, Object> row, DynamicObject priceList,
			DynamicObject priceRow) {
		for (DynamicObject condition : scheme.getDynamicObjectCollection("conditionentry")) {
			Object billValue = row.get(condition.getString("billfield"));
			Object priceValue = value(priceList, priceRow, condition.getString("pricefield"));
			if (!same(billValue, priceValue)) {
				return false;
			}
		}
		return true;
	}

	/** The price row's value of the field, else the price list's. */
	private static Object value(DynamicObject priceList, DynamicObject priceRow, String field) {
		Object value = priceRow.get(field);
		return value != null ? value : priceList.get(field);
	}

	private static boolean same(Object billValue, Object priceValue) {
		if (billValue == null || priceValue == null) {
			return billValue == priceValue;
		}
		if (billValue instanceof DynamicObject || priceValue instanceof DynamicObject || billValue instanceof Number
				|| priceValue instanceof Number) {
			return DynamicObject.toLong(billValue) == DynamicObject.toLong(priceValue);
		}
		return String.valueOf(billValue).equals(String.valueOf(priceValue));
	}

	private static List<DynamicObject> priceLists(Long orgId) {
		List<DynamicObject> lists = Store.list("msbd_pricelist");
		lists.removeIf(list -> Boolean.FALSE.equals(list.get("enable"))
				|| (DynamicObject.toLong(list.get("org")) != 0L && DynamicObject.toLong(list.get("org")) != orgId));
		return lists;
	}
}
