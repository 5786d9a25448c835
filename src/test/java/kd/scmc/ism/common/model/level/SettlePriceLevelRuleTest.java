/*
 * Checks price-rule entry selection and the price and tax source levels on the pricing check page,
 * using the j15 data and steps. Each test edits rules, entries or cost records, reprices with a
 * cleared store, and searches the printed sub-entry rows of settle bill entries 3011 and 3012. The
 * rows carry the price, tax price, tax rate, matched rule and the per-source log text. The cases
 * cover priority with effective dates, rule lookup when the settle relation names no rule, zero
 * prices and tax plug-ins that fail.
 */
package kd.scmc.ism.common.model.level;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/**
 * Price rule matching and the settle-price / tax source levels, tried on the pricing check page with the
 * data of j15 (source bill XSCK-001 dated 2024-03-01, material 1 with a cost record of 12.5, material 2 with none;
 * rule 501 for supplier 1 and demand 2: entry 5011 material 1 priority 2 source "4", entry 5012 any material
 * priority 1 sources "4,5" with the fixed-price plug-in).
 */
public class SettlePriceLevelRuleTest extends JobTestSupport {

	/**
	 * Class name of the tax plug-in, used as the customtaxplugin value; it must match the class
	 * exactly to load.
	 */
	private static final String TAX_PLUGIN = RuleTaxRatePricing.class.getName();

	private static JSONObject data() {
		return JSON.parseObject(resource("jobs/j15/data.json"));
	}

	private static String price(JSONObject data) {
		// Cleared before every run so that a second pricing in the same test starts from the
		// edited data alone.
		Store.clear();
		return run(data.toJSONString(), resource("jobs/j15/steps.json"));
	}

	private static JSONObject rule(JSONObject data, int index) {
		return data.getJSONArray("ism_interorgsettlerule").getJSONObject(index);
	}

	private static JSONArray ruleEntries(JSONObject data) {
		// Entries of the first rule, 501.
		return rule(data, 0).getJSONArray("entryentity");
	}

	/** The printed sub-entry row of a settle bill entry. */
	private static String entryRow(String out, long entryId) {
		// Cuts from "{pricingentryid=<id>," to the next "}, {", or to the end of the output for
		// the last row. An id that was never printed makes indexOf return -1 and substring throw.
		String from = out.substring(out.indexOf("{pricingentryid=" + entryId + ","));
		int end = from.indexOf("}, {");
		return end < 0 ? from : from.substring(0, end);
	}

	@Test
	public void higherPriorityEntryWinsOnlyWhileEffective() {
		JSONObject data = data();
		// Entry 5013 has the highest priority, 3, is limited to material 1, and prices through the
		// fixprice plug-in; only its end date decides whether it applies.
		JSONObject fixed = JSON.parseObject("{\"id\":5013,\"priority\":3,\"material\":1,\"settlesource\":\",5,\","
				+ "\"custompriceplugin\":\"fixprice\",\"entryendeffectivedate\":\"2024-02-29\"}");
		ruleEntries(data).add(fixed);
		String out = price(data);
		// the entry ended the day before the bill: material 1 keeps its cost price from entry 5011
		assertTrue(out, entryRow(out, 3011).contains("pricingprice=12.5, pricingtaxprice=12.5"));
		assertTrue(out, entryRow(out, 3011).contains("价格来源： 被采购组织成本 【成功】。"));

		// An end date equal to the bill date still counts as effective.
		fixed.put("entryendeffectivedate", "2024-03-01");
		out = price(data);
		// still effective on the bill date, so the higher priority takes material 1 to the plug-in price
		assertTrue(out, entryRow(out, 3011).contains("pricingprice=5, pricingtaxprice=5"));
		assertTrue(out, entryRow(out, 3011).contains("价格来源： 自定义插件 【成功】。"));
		// material 2 does not fit the material of entry 5013 and stays with the general entry
		assertTrue(out, entryRow(out, 3012).contains("被采购组织成本 【失败】:核算取价返回结果为空。 自定义插件 【成功】。"));
	}

	@Test
	public void pathWithoutRuleMatchesRulesBySupplierThenGeneral() {
		JSONObject data = data();
		// Without a rule on the settle relation, the rule is looked up among
		// ism_interorgsettlerule records instead.
		data.getJSONArray("ism_settlerelations").getJSONObject(0).getJSONArray("settlerelationdetail").getJSONObject(0)
				.remove("interorgsettlerule");
		// the supplier-and-demand rule is not yet in force on 2024-03-01
		rule(data, 0).put("starteffectivedate", "2024-03-10");
		String out = price(data);
		assertTrue(out, out.contains("pricingentrylog=价格来源： 未匹配到取价规则分录。"));
		// Nothing matched, so no rule is printed for any row.
		assertFalse(out, out.contains("pricingpricerule="));

		// a rule of the supplier for any demand org then applies, with its own tax-rate plug-in
		data.getJSONArray("ism_interorgsettlerule").add(JSON.parseObject("{\"id\":502,\"number\":\"PR-2\",\"enable\":\"1\","
				+ "\"status\":\"C\",\"supplier\":1,\"entryentity\":[{\"id\":5021,\"settlesource\":\",5,\",\"custompriceplugin\":"
				+ "\"fixprice\",\"taxsource\":\",8,\",\"customtaxplugin\":\"" + TAX_PLUGIN + "\",\"taxrate\":1}]}"));
		out = price(data);
		assertTrue(out, out.contains("pricingpricerule=ism_interorgsettlerule#502"));
		// Both entries, whatever their material, fall to the single entry 5021 of rule 502, with
		// price 5 and tax rate 1.
		for (long entryId : new long[] { 3011, 3012 }) {
			String row = entryRow(out, entryId);
			assertTrue(row, row.contains("pricingprice=5, pricingtaxprice=5, pricingtaxrate=bd_taxrate#1"));
			assertTrue(row, row.contains("价格来源： 自定义插件 【成功】。\n税率来源： 自定义插件 【成功】。"));
		}
	}

	@Test
	public void zeroCostPriceFailsUnlessTheEntryAllowsZero() {
		JSONObject data = data();
		// The cost record of material 1 now returns 0, which fails unless zero is allowed.
		data.getJSONArray("cal_costrecord_subentity").getJSONObject(0).getJSONArray("entry").getJSONObject(0)
				.put("unitactualcost", 0);
		String out = price(data);
		assertTrue(out, entryRow(out, 3011).contains("价格来源： 被采购组织成本 【失败】:当前价格为零，取价失败。"));
		assertFalse(out, entryRow(out, 3011).contains("pricingprice="));

		// pricezero on entry 5011 turns the same zero into a successful price of 0.
		ruleEntries(data).getJSONObject(0).put("pricezero", true);
		out = price(data);
		assertTrue(out, entryRow(out, 3011).contains("pricingprice=0, pricingtaxprice=0"));
		assertTrue(out, entryRow(out, 3011).contains("价格来源： 被采购组织成本 【成功】。"));
	}

	@Test
	public void taxSourcePluginFailuresAreLoggedPerEntry() {
		JSONObject data = data();
		// Entry 5011 names a class that does not exist, while entry 5012 uses RuleTaxRatePricing
		// with no tax rate on the entry.
		ruleEntries(data).getJSONObject(0).put("customtaxplugin", "kd.scmc.ism.NoSuchTaxPlugin");
		ruleEntries(data).getJSONObject(1).put("taxsource", ",8,");
		ruleEntries(data).getJSONObject(1).put("customtaxplugin", TAX_PLUGIN);
		String out = price(data);
		// a class that cannot be loaded fails its entries only; the rule without a tax rate fails in the plug-in
		assertTrue(out, entryRow(out, 3011).contains("税率来源： 自定义插件 【失败】:"));
		assertTrue(out, entryRow(out, 3011).contains("NoSuchTaxPlugin"));
		assertTrue(out, entryRow(out, 3012).contains("税率来源： 自定义插件 【失败】:no tax rate on the rule。"));
		// Neither row gets a tax rate, so none is printed anywhere.
		assertFalse(out, out.contains("pricingtaxrate="));
	}
}
