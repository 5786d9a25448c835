/*
 * Tests SettlePriceRuleService. doBillPricing and batchDoPricing price bill entries by the matched
 * judgement config and price rule, and return per-bill maps with success, failReason, simpleInfo
 * and detailBody. getPriceInfoByCal and getChargeAgainstPriceInfoByCal read stored price rows into
 * a field list plus one value list per entry. After j39 seeds the Store, the tests call the
 * service directly through DispatchServiceHelper, using the helpers at the bottom to build
 * argument maps and unwrap detailBody.
 */
package kd.scmc.ism.mservice.settlebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J39: the settle price rule service prices bills by the price rules and reads stored price details. */
public class SettlePriceRuleServiceTest extends JobTestSupport {

	@Test
	public void doBillPricingPricesEveryEntryWithoutSaving() {
		String out = runJob("j39");
		// Each entry is priced at a settle tax price of 5 from rule entry 211.
		assertTrue(out, out.contains("1011={exratedate=null, settletaxprice=5,"));
		assertTrue(out, out.contains("1021={exratedate=null, settletaxprice=5,"));
		assertTrue(out, out.contains("priceruleentry=211, price=5,"));
		// When every entry succeeds, simpleInfo maps each entry to an empty reason.
		assertTrue(out, out.contains("failReason=, success=true, simpleInfo={1011=, 1012=}"));
		// The prices are only returned: nothing is saved to the bill, whose entry price stays 0.
		assertFalse(out, out.contains("changed im_purinbill"));
		assertEquals(0, Store.load("im_purinbill", 101L).getDynamicObjectCollection("billentry").get(0)
				.getBigDecimal("price").signum());
	}

	@Test
	public void batchDoPricingKeepsAskedEntriesAndFailsBadBills() {
		runJob("j39");
		// Bill 101 asks only for entry 1012, bill 102 for all its entries, and bill 999 is not in
		// the data.
		Map<Long, Map<String, Object>> result = batch("im_purinbill", row(101L, 1012L), row(102L, null), row(999L, null));
		// Bill 101's detailBody holds exactly the entry that was asked for.
		assertEquals(Arrays.asList(1012L), Arrays.asList(detail(result, 101L).keySet().toArray()));
		assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) detail(result, 101L).get(1012L).get("price")));
		// Without an entryId, bill 102 is priced in full, and it has one entry.
		assertEquals(1, detail(result, 102L).size());
		assertEquals(Boolean.FALSE, result.get(999L).get("success"));
		assertEquals("单据“999”不存在。", result.get(999L).get("failReason"));

		result = batch("im_saloutbill", row(101L, null));
		// A bill type without a settle bill mapping fails each bill with this reason.
		assertEquals("单据“im_saloutbill”未配置结算单据映射。", result.get(101L).get("failReason"));
		// A blank entity gives an empty map rather than a failure for each bill.
		assertTrue(batch("", row(101L, null)).isEmpty());
	}

	@Test
	public void billsWithoutJudgementOrPriceRuleAreNotPriced() {
		runJob("j39");
		// With price rule 21 deleted, the judgement still matches but no rule entry does, so each
		// entry puts its reason in simpleInfo and nothing is priced.
		Store.delete("ism_interorgsettlerule", 21L);
		Map<Long, Map<String, Object>> result = doBillPricing(101L);
		assertEquals(Boolean.FALSE, result.get(101L).get("success"));
		assertEquals("无匹配的取价规则分录。", ((Map<?, ?>) result.get(101L).get("simpleInfo")).get(1011L));
		assertTrue(detail(result, 101L).isEmpty());

		// With judgement config 11 gone as well, the bill fails before any entry is priced.
		Store.delete("ism_interorgsettlecfg", 11L);
		result = doBillPricing(101L);
		assertEquals("当前单据没有匹配的判定配置。", result.get(101L).get("failReason"));
	}

	@Test
	public void getPriceInfoByCalReadsSourceAndDemandRows() {
		runJob("j39");
		// Three requests, of types 0, 2 and 1. The last names entry 4099, which has no price row.
		List<Map<String, Object>> params = Arrays.asList(param("0", 101L, 1011L), param("2", 501L, 5012L),
				param("1", 401L, 4099L));
		@SuppressWarnings("unchecked")
		Map<Object, List<Object>> result = (Map<Object, List<Object>>) DispatchServiceHelper.invokeBizService("scmc",
				"ism", "SettlePriceRuleService", "getPriceInfoByCal", params, "0");
		// Item 7 of each value list lines up with item 7 of fields, which is settletaxprice.
		assertEquals(new BigDecimal("5.65"), result.get(1011L).get(7));
		assertEquals(new BigDecimal("6.78"), result.get(5012L).get(7));
		assertNull(result.get(4099L));
		assertNull(result.get(4012L));
		assertEquals("settletaxprice", result.get("fields").get(7));
		// Three keys: fields and the two entries that were found.
		assertEquals(3, result.size());
	}

	@Test
	public void chargeAgainstPriceInfoComesFromTheUpstreamEntry() {
		runJob("j39");
		// Entry 2011 of bill 201 takes the price of its upstream entry.
		Map<String, Object> red = param("0", 201L, 2011L);
		red.put("entity", "im_purinbill");
		@SuppressWarnings("unchecked")
		Map<Object, List<Object>> result = (Map<Object, List<Object>>) DispatchServiceHelper.invokeBizService("scmc",
				"ism", "SettlePriceRuleService", "getChargeAgainstPriceInfoByCal", Arrays.asList(red), "0");
		assertEquals(new BigDecimal("5.65"), result.get(2011L).get(7));
		// fields plus the one entry.
		assertEquals(2, result.size());

		// A bill with no upstream bill gives only the field list.
		Map<String, Object> blue = param("0", 102L, 1021L);
		blue.put("entity", "im_purinbill");
		@SuppressWarnings("unchecked")
		Map<Object, List<Object>> none = (Map<Object, List<Object>>) DispatchServiceHelper.invokeBizService("scmc",
				"ism", "SettlePriceRuleService", "getChargeAgainstPriceInfoByCal", Arrays.asList(blue), "0");
		assertEquals(1, none.size());
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, Map<String, Object>> batch(String entity, Map<String, Long>... rows) {
		return (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "ism",
				"SettlePriceRuleService", "batchDoPricing", entity, Arrays.asList(rows));
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, Map<String, Object>> doBillPricing(Long... ids) {
		return (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "ism",
				"SettlePriceRuleService", "doBillPricing", "im_purinbill", Arrays.asList(ids));
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, Map<String, Object>> detail(Map<Long, Map<String, Object>> result, Long billId) {
		return (Map<Long, Map<String, Object>>) result.get(billId).get("detailBody");
	}

	private static Map<String, Long> row(Long billId, Long entryId) {
		Map<String, Long> row = new HashMap<>();
		row.put("billId", billId);
		// Leaving entryId out, rather than putting null, asks for every entry of the bill.
		if (entryId != null) {
			row.put("entryId", entryId);
		}
		return row;
	}

	private static Map<String, Object> param(String type, Long billId, Long entryId) {
		// Sets the keys type, bid and eid, the request form used by both price-info methods.
		Map<String, Object> param = new HashMap<>();
		param.put("type", type);
		param.put("bid", billId);
		param.put("eid", entryId);
		return param;
	}
}
