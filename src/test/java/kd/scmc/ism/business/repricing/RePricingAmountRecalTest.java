/*
 * Checks that pricing on the ism_orgsettleprice workbench recalculates the amounts in both settle
 * bills. Each test edits the j17 data, runs the shared QUERY steps plus its own, and prints the
 * entry grid. It then parses the RePriceInfo JSON printed for source entry 1011. One case prices
 * by rule with a custom tax plug-in; the other types a manual price on a tax-exclusive row.
 */
package kd.scmc.ism.business.repricing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.scmc.ism.JobTestSupport;
import kd.scmc.ism.common.model.level.RuleTaxRatePricing;

/**
 * Re-pricing on the workbench recalculates the amounts of both settle bills with the priced tax rate
 * (data of j17/j18: XSCK-001 entry 1011, qty 10, settle bills 201/301, tax rate 1 = 13%).
 */
public class RePricingAmountRecalTest extends JobTestSupport {

	/**
	 * Opens the workbench, filters balance org 1, sales-out bills and a date range, and refreshes.
	 * The text ends with a comma and no closing bracket, so every caller must append its own steps
	 * and the final "]".
	 */
	private static final String QUERY = "[{\"open\":\"ism_orgsettleprice\"},{\"set\":\"balanceorg_q\",\"value\":[1]},"
			+ "{\"set\":\"billtypebiz\",\"value\":\",im_saloutbill,\"},{\"set\":\"daterange_enddate\",\"value\":\"2024-03-10\"},"
			+ "{\"set\":\"daterange_startdate\",\"value\":\"2024-03-01\"},{\"operation\":\"dorefresh\"},";

	private static JSONObject data() {
		return JSON.parseObject(resource("jobs/j17/data.json"));
	}

	/** The price info (RePriceInfo JSON) of the printed row of source entry 1011. */
	private static JSONObject priceInfo(String out) {
		// Starts at the first printed row of source entry 1011 and takes the text between
		// "priceinfo=" and ", priceinfo_tag=". If either marker is missing, indexOf returns -1 and
		// substring throws.
		String row = out.substring(out.indexOf("srcentryid=1011,"));
		String json = row.substring(row.indexOf("priceinfo=") + "priceinfo=".length(), row.indexOf(", priceinfo_tag="));
		return JSON.parseObject(json);
	}

	private static String fields(JSONObject info, String side) {
		// Only the first bill of the given side ("supBills" or "demBills") is read.
		return info.getJSONArray(side).getJSONObject(0).getJSONObject("fields").toJSONString();
	}

	@Test
	public void formulaPriceRecalculatesTaxAmountsFromTheTaxInclusivePrice() {
		JSONObject data = data();
		JSONObject entry = data.getJSONArray("ism_interorgsettlerule").getJSONObject(0).getJSONArray("entryentity")
				.getJSONObject(0);
		// Tax source 8 with RuleTaxRatePricing as the plug-in makes the tax rate come from the
		// rule entry, here rate 1.
		entry.put("taxsource", ",8,");
		entry.put("customtaxplugin", RuleTaxRatePricing.class.getName());
		entry.put("taxrate", 1);
		// Selects grid row 1, runs batch pricing and prints the grid.
		String out = run(data.toJSONString(), QUERY + "{\"select\":[1],\"entry\":\"entryentity\"},{\"operation\":\"batchprice\"},"
				+ "{\"print\":\"entryentity\"}]");
		assertTrue(out, out.contains("taxrate=bd_taxrate#1"));
		// the bills are tax-inclusive: 12.5 is the price with tax, so 125.00 = 110.62 + 14.38
		JSONObject info = priceInfo(out);
		assertTrue(out, info.getJSONArray("supBills").getJSONObject(0).getString("supinfo").equals("[\"im_saloutbill\",201,2011]"));
		assertTrue(out, info.getJSONArray("demBills").getJSONObject(0).getString("deminfo").equals("[\"im_purinbill\",301,3011]"));
		String sup = fields(info, "supBills");
		String dem = fields(info, "demBills");
		for (String f : new String[] { sup, dem }) {
			assertTrue(f, f.contains("\"amount\":110.62") && f.contains("\"taxamount\":14.38") && f.contains("\"amountandtax\":125.00"));
			// The unit price is 12.5 / 1.13 = 11.0619 to four places, and 13 is the rate of
			// bd_taxrate 1.
			assertTrue(f, f.contains("\"price\":11.0619") && f.contains("\"taxrateid\":1") && f.contains("\"taxrate\":13"));
		}
		// only the purchase side gets a deductible rate
		assertTrue(dem, dem.contains("\"deductiblerate\":13"));
		assertFalse(sup, sup.contains("deductiblerate"));
	}

	@Test
	public void manualPriceOnATaxExclusiveRowDerivesTheTaxPrice() {
		JSONObject data = data();
		JSONArray salOut = data.getJSONArray("im_saloutbill");
		for (int i = 0; i < salOut.size(); i++) {
			if (salOut.getJSONObject(i).getLongValue("id") == 201) {
				// Only sales-out bill 201 is made tax-exclusive; the other bills keep their flag.
				salOut.getJSONObject(i).put("istax", false);
			}
		}
		String out = run(data.toJSONString(), QUERY + "{\"set\":\"settleprice\",\"value\":10,\"entry\":\"entryentity\",\"row\":1},"
				+ "{\"print\":\"entryentity\"}]");
		assertTrue(out, out.contains("istax=false"));
		// The typed 10 is taken as the tax-exclusive price, so the tax price is 10 × 1.13 = 11.3.
		assertTrue(out, out.contains("settleprice=10, settletaxprice=11.3, settlepricesrc=manual, result=S, pricemode=1"));
		String sup = fields(priceInfo(out), "supBills");
		// With quantity 10: amount 10 × 10 = 100.00, tax 13.00, total 113.00.
		assertTrue(sup, sup.contains("\"amount\":100.00") && sup.contains("\"taxamount\":13.00") && sup.contains("\"amountandtax\":113.00"));
	}
}
