/*
 * Checks how price-table generation picks a pca_profitsettlerule and one of its entries for each
 * purchase-in entry. Each test loads the J25 data with the rule list swapped in and runs the GEN
 * step for bills 1001 and 1002. It then reads back the single ism_settlepricedetail row of source
 * entries 10011 and 10021. The assertions show that the first bill's entry pairs profit centre 11
 * with 12 in the data file, and data() moves the second bill's entry to 13.
 */
package kd.scmc.ism.business.action.impl.profit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** Which profit settle rule and rule entry price an entry (pca_profitsettlerule through the J25 flow). */
public class ProfitRuleMatchActionTest extends JobTestSupport {

	/**
	 * One service step calling genPriceTable for purchase-in bills 1001 and 1002, passed to run()
	 * together with the data JSON.
	 */
	private static final String GEN = "[{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"genPriceTable\","
			+ "\"args\":[\"im_purinbill\",{\"$set\":[1001,1002]}]}]";

	/**
	 * Reads a whole classpath resource as UTF-8: the "\\A" delimiter makes next() return
	 * everything up to the end of input. A missing resource gives a null stream, which Scanner
	 * rejects, and an empty one makes next() throw, so both fail the test.
	 */
	static String text(String path) {
		try (InputStream in = ProfitRuleMatchActionTest.class.getClassLoader().getResourceAsStream(path);
				Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The J25 data with bill 1002's entry going from profit centre 11 to 13 and the given rules. */
	private static JSONObject data(JSONArray rules) {
		// Parsed afresh on every call, so changes made by one test never reach another.
		JSONObject data = JSON.parseObject(text("jobs/j25/data.json"));
		// Index 1 is the second bill (1002) and index 0 its only edited entry; setting its
		// demand-side profit centre to 13 leaves it with no rule of the exact pair unless a test
		// adds one.
		data.getJSONArray("im_purinbill").getJSONObject(1).getJSONArray("billentry").getJSONObject(0)
				.put("cprofitcenter", 13);
		// Replaces whatever rules the file holds, so only the rules a test passes can match.
		data.put("pca_profitsettlerule", rules);
		return data;
	}

	/**
	 * Builds an enabled rule from profit centre 11 with one entry of settle source 7, tax source
	 * 6, tax rate 300 and the given price. The entry id is the rule id with the digit 1 appended,
	 * so rule(53, null, "7") gives rule 53, number PR53 and entry 531 priced 7. A null
	 * cprofitcenter leaves the field out, giving the supplier-only rule.
	 */
	private static JSONObject rule(long id, Long cprofitcenter, String price) {
		JSONObject rule = JSON.parseObject("{\"enable\":true,\"profitcenter\":11,\"exratesrc\":\",2,\","
				+ "\"currencysrc\":\",2,\",\"currency\":7}");
		rule.put("id", id);
		rule.put("number", "PR" + id);
		if (cprofitcenter != null) {
			rule.put("cprofitcenter", cprofitcenter);
		}
		// The price is spliced in as raw JSON text, so callers must pass a valid number literal.
		rule.put("entryentity", JSON.parseArray("[{\"id\":" + id + "1,\"settlesource\":\",7,\",\"taxsource\":\",6,\","
				+ "\"price\":" + price + ",\"taxrate\":300}]"));
		return rule;
	}

	private static DynamicObject detail(long srcEntryId) {
		// Exactly one detail row per source entry is required, so a missing row and a duplicate
		// from an earlier run both fail here.
		List<DynamicObject> rows = Store.find("ism_settlepricedetail", new QFilter("srcentryid", "=", srcEntryId));
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	/** The rule of the exact profit-centre pair wins; a pair without one falls back to the supplier-only rule. */
	@Test
	public void exactPairRuleFirstThenSupplierOnlyRule() {
		JSONArray rules = new JSONArray();
		// The supplier-only rule is listed before the exact-pair rule, so the result cannot come
		// from list order alone.
		rules.add(rule(53, null, "7"));
		rules.add(rule(52, 12L, "9"));
		run(data(rules).toJSONString(), GEN);
		DynamicObject exact = detail(10011L);
		assertEquals(52L, exact.getLong("pricerule"));
		// compareTo rather than equals, because BigDecimal equals also compares scale and 9 would
		// differ from 9.00.
		assertEquals(0, new BigDecimal("9").compareTo(exact.getBigDecimal("settleprice")));
		DynamicObject fallback = detail(10021L);
		assertEquals(53L, fallback.getLong("pricerule"));
		assertEquals(0, new BigDecimal("7").compareTo(fallback.getBigDecimal("settleprice")));
		// The fallback row still records the entry's own demand profit centre 13, not anything
		// from the rule.
		assertEquals(13L, fallback.getLong("demand"));
	}

	/** No enabled rule for a pair, or a rule whose entry is out of date, leaves a failed row with the reason. */
	@Test
	public void missingRuleOrEntryFailsTheRow() {
		JSONArray rules = new JSONArray();
		rules.add(rule(52, 12L, "9"));
		JSONObject disabled = rule(54, 13L, "5");
		disabled.put("enable", false);
		// Rule 54 would fit the 11 to 13 pair but is disabled, and there is no supplier-only rule,
		// so entry 10021 has nothing to match.
		rules.add(disabled);
		run(data(rules).toJSONString(), GEN);
		DynamicObject noRule = detail(10021L);
		assertFalse(noRule.getBoolean("result"));
		assertEquals("未匹配到取价规则。", noRule.getString("failreason"));

		// The first run already wrote a row for 10011, so the store is cleared before the second
		// run or detail() would find two rows.
		Store.clear();
		JSONObject outdated = rule(52, 12L, "9");
		// The rule still matches by profit-centre pair, so pricerule is recorded as 52, but its
		// only entry is dropped by its end date and the row fails with the entry reason.
		outdated.getJSONArray("entryentity").getJSONObject(0).put("entryendeffectivedate", "2024-01-31");
		rules = new JSONArray();
		rules.add(outdated);
		run(data(rules).toJSONString(), GEN);
		DynamicObject noEntry = detail(10011L);
		assertFalse(noEntry.getBoolean("result"));
		assertEquals(52L, noEntry.getLong("pricerule"));
		assertEquals("未匹配到取价规则分录。", noEntry.getString("failreason"));
		// A failed row may leave the settle price unset or zero; both are accepted.
		assertTrue(noEntry.getBigDecimal("settleprice") == null
				|| noEntry.getBigDecimal("settleprice").signum() == 0);
	}

	/** Rule entries by material: each entry is priced by the entry of its own material, also when a later bill's material was queued first. */
	@Test
	public void ruleEntryByEachEntrysMaterial() {
		JSONObject data = JSON.parseObject(text("jobs/j25/data.json"));
		data.getJSONArray("bd_material").add(JSON.parseObject("{\"id\":101,\"number\":\"M101\",\"name\":\"Mat 101\"}"));
		// Bill 1001's entry is moved to material 101, while bill 1002's entry keeps material 100
		// from the data file.
		data.getJSONArray("im_purinbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0).put("material", 101);
		// This match config for pca_profitsettlerule maps the model key material to the match
		// dimension material, which is what makes rule entries be chosen by material.
		data.put("ism_modelmatchcfg", JSON.parseArray("[{\"id\":61,\"number\":\"MC1\",\"matchentity\":\"pca_profitsettlerule\","
				+ "\"enable\":true,\"entryentity\":[{\"id\":611,\"modelkey\":\"material\",\"matchdimkey\":\"material\"}]}]"));
		JSONObject rule = rule(52, 12L, "9");
		rule.getJSONArray("entryentity").getJSONObject(0).put("material", 101);
		// Rule 52 now has entry 521 for material 101 at 9 and entry 522 for material 100 at 5.
		// Each purchase-in entry must get the price of the entry for its own material: 10011 gets
		// 9 and 10021 gets 5.
		rule.getJSONArray("entryentity").add(JSON.parseObject("{\"id\":522,\"material\":100,\"settlesource\":\",7,\","
				+ "\"taxsource\":\",6,\",\"price\":5,\"taxrate\":300}"));
		JSONArray rules = new JSONArray();
		rules.add(rule);
		data.put("pca_profitsettlerule", rules);
		run(data.toJSONString(), GEN);
		assertEquals(0, new BigDecimal("9").compareTo(detail(10011L).getBigDecimal("settleprice")));
		assertEquals(0, new BigDecimal("5").compareTo(detail(10021L).getBigDecimal("settleprice")));
	}
}
