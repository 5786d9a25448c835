/*
 * Checks the price sources of a profit settle rule entry, taken in order until one succeeds, on
 * the J25 flow for purchase-in bill 1001. priceWith merges changes into the first rule entry, runs
 * genPriceTable and returns the one ism_settlepricedetail row of entry 10011. Source-bill and
 * price-list cases first extend the field mapping and master data so those sources can read
 * values. Successive calls within a test clear the store, because the helper requires exactly one
 * row.
 */
package kd.scmc.ism.common.model.pricing.profit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** Price sources of the profit settle rule entry, taken level by level (J25 flow). */
public class ProfitPriceSourceTest extends JobTestSupport {

	/**
	 * One step calling genPriceTable for purchase-in bill 1001; the price-list test widens it to
	 * 1002.
	 */
	private static final String GEN = "[{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"genPriceTable\","
			+ "\"args\":[\"im_purinbill\",{\"$set\":[1001]}]}]";

	private static String text(String path) {
		try (InputStream in = ProfitPriceSourceTest.class.getClassLoader().getResourceAsStream(path);
				Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs J25's data for bill 1001 with the rule entry changed as given; returns the row of entry 10011. */
	private static DynamicObject priceWith(String ruleEntry) {
		// Parses the file afresh each time, so edits never carry over between calls.
		return priceWith(JSON.parseObject(text("jobs/j25/data.json")), ruleEntry);
	}

	private static DynamicObject priceWith(JSONObject data, String ruleEntry) {
		JSONObject entry = data.getJSONArray("pca_profitsettlerule").getJSONObject(0).getJSONArray("entryentity")
				.getJSONObject(0);
		// putAll overwrites only the keys given, leaving the entry's other fields as in the data.
		entry.putAll(JSON.parseObject(ruleEntry));
		run(data.toJSONString(), GEN);
		// Exactly one row is required, so repeated calls in one test must clear the store first.
		List<DynamicObject> rows = Store.find("ism_settlepricedetail", new QFilter("srcentryid", "=", 10011L));
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	/** A source that fails hands the entry to the next one; the rule's additions go on the settle price. */
	@Test
	public void nextSourceAfterFailureAndAdditions() {
		// source bill price (6) has no price field mapped, so the specified price (7) is taken
		DynamicObject row = priceWith("{\"settlesource\":\",6,7,\",\"addnratio\":10,\"addnfixedprice\":1}");
		assertTrue(row.getBoolean("result"));
		assertEquals("7", row.getString("settlepricesrc"));
		// The raw price is the entry's specified price of 8.5, while the settle price carries the
		// additions.
		assertEquals(0, new BigDecimal("8.5").compareTo(row.getBigDecimal("price")));
		// 8.5 + 10% + 1
		assertEquals(0, new BigDecimal("10.35").compareTo(row.getBigDecimal("settleprice")));
		// The tax rate and currency come from the rule and its entry, not from the source bill.
		assertEquals(300L, row.getLong("taxrate"));
		assertEquals(7L, row.getLong("settlecurrency"));
	}

	/** A zero price fails unless the rule entry allows it; actual cost is taken as a source with no settle price. */
	@Test
	public void zeroPriceAndActualCostSource() {
		DynamicObject zero = priceWith("{\"price\":0}");
		assertFalse(zero.getBoolean("result"));
		// Without clearing, the next priceWith would find this row too and fail its single-row
		// check.
		Store.clear();
		DynamicObject allowed = priceWith("{\"price\":0,\"pricezero\":true}");
		assertTrue(allowed.getBoolean("result"));
		assertEquals(0, allowed.getBigDecimal("settleprice").signum());
		Store.clear();
		// "acp" alone as the settle source records success without a settle price and leaves the
		// fail reason empty.
		DynamicObject acp = priceWith("{\"settlesource\":\",acp,\"}");
		assertEquals("acp", acp.getString("settlepricesrc"));
		assertTrue(acp.getBoolean("result"));
		BigDecimal settle = acp.getBigDecimal("settleprice");
		assertTrue(String.valueOf(settle), settle == null || settle.signum() == 0);
		assertTrue(StringUtils.isEmpty(acp.getString("failreason")));
	}

	/** Source-bill price (6) and tax rate (4), read through the mapping: 18 + 10% + 1.5, tax price 19.62 + 10% + 1.5. */
	@Test
	public void sourceBillPriceAndTaxRate() {
		JSONObject data = JSON.parseObject(text("jobs/j25/data.json"));
		// Maps price, priceandtax and taxrateid from the purchase-in entry, without which source 6
		// and tax source 4 have nothing to read.
		data.getJSONArray("sbs_billfieldmapping").getJSONObject(0).getJSONArray("colsmap").addAll(JSON.parseArray(
				"[{\"targetobjcol\":\"price\",\"sourcebillcol\":\"billentry.price\"},{\"targetobjcol\":\"priceandtax\","
						+ "\"sourcebillcol\":\"billentry.priceandtax\"},{\"targetobjcol\":\"taxrateid\",\"sourcebillcol\":\"billentry.taxrateid\"}]"));
		// Tax rate 301 is added to bd_taxrate so the source bill's tax rate id can be resolved.
		data.getJSONArray("bd_taxrate").add(JSON.parseObject("{\"id\":301,\"number\":\"T9\",\"name\":\"9%\",\"taxrate\":9}"));
		data.getJSONArray("im_purinbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0)
				.putAll(JSON.parseObject("{\"price\":18,\"priceandtax\":19.62,\"taxrateid\":301}"));
		DynamicObject row = priceWith(data, "{\"settlesource\":\",6,\",\"taxsource\":\",4,\",\"addnratio\":10,\"addnfixedprice\":1.5}");
		assertTrue(row.getString("failreason"), row.getBoolean("result"));
		// 18 + 1.8 (10%) + 1.5 = 21.3.
		assertEquals(0, new BigDecimal("21.3").compareTo(row.getBigDecimal("settleprice")));
		// 19.62 + 1.962 (10%) + 1.5 = 23.082.
		assertEquals(0, new BigDecimal("23.082").compareTo(row.getBigDecimal("settletaxprice")));
		// Tax source 4 takes the source bill's rate 301 in place of the entry's 300.
		assertEquals(301L, row.getLong("taxrate"));
	}

	/** Price list (pl): a supplier profit centre without an org mapping fails only its own rows; the mapped one is priced. */
	@Test
	public void priceListWithUnmappedProfitCentre() {
		JSONObject data = JSON.parseObject(text("jobs/j25/data.json"));
		data.getJSONArray("sbs_billfieldmapping").getJSONObject(0).getJSONArray("colsmap").add(JSON.parseObject(
				"{\"targetobjcol\":\"price\",\"sourcebillcol\":\"billentry.price\"}"));
		// Bill 1002's entry is moved to the new supplier profit centre 14.
		data.getJSONArray("bd_profitcenter").add(JSON.parseObject("{\"id\":14,\"number\":\"PC14\",\"name\":\"PC 14\"}"));
		data.getJSONArray("im_purinbill").getJSONObject(1).getJSONArray("billentry").getJSONObject(0).put("profitcenter", 14);
		// Only profit centre 11 is mapped to org 1, so centre 14 has no org to look up a price
		// list for.
		data.put("bd_profitcentermapping", JSON.parseArray("[{\"id\":91,\"number\":\"PCM1\",\"profitcenter\":11,\"bizorg\":1,\"org\":1}]"));
		// The quote scheme of org 1 for purchase-in bills matches on material and returns price,
		// currency and unit, which the price list row for material 100 at price 6 answers.
		data.put("msbd_quotescheme", JSON.parseArray("[{\"id\":81,\"number\":\"QS1\",\"org\":1,\"billentity\":\"im_purinbill\","
				+ "\"conditionentry\":[{\"id\":811,\"billfield\":\"billentry.material\",\"pricefield\":\"material\"}],"
				+ "\"resultentry\":[{\"id\":812,\"billfield\":\"billentry.price\",\"pricefield\":\"price\"},"
				+ "{\"id\":813,\"billfield\":\"settlecurrency\",\"pricefield\":\"currency\"},"
				+ "{\"id\":814,\"billfield\":\"billentry.unit\",\"pricefield\":\"unit\"}]}]"));
		data.put("msbd_pricelist", JSON.parseArray("[{\"id\":82,\"number\":\"PL1\",\"org\":1,\"currency\":7,"
				+ "\"entryentity\":[{\"id\":821,\"material\":100,\"unit\":200,\"price\":6}]}]"));
		// The copy keeps rule 0's other fields; putAll then gives it id 52, centre 14 and one
		// entry priced from the price list.
		JSONObject rule14 = data.getJSONArray("pca_profitsettlerule").getJSONObject(0).clone();
		rule14.putAll(JSON.parseObject("{\"id\":52,\"number\":\"PR2\",\"profitcenter\":14,"
				+ "\"entryentity\":[{\"id\":521,\"settlesource\":\",pl,\",\"taxsource\":\",6,\",\"taxrate\":300}]}"));
		data.getJSONArray("pca_profitsettlerule").add(rule14);
		data.getJSONArray("pca_profitsettlerule").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
				.put("settlesource", ",pl,");
		// Both bills are priced in one run, so a failure for centre 14 can be shown not to affect
		// bill 1001.
		run(data.toJSONString(), GEN.replace("[1001]", "[1001,1002]"));
		DynamicObject row = Store.find("ism_settlepricedetail", new QFilter("srcentryid", "=", 10011L)).get(0);
		assertTrue(row.getString("failreason"), row.getBoolean("result"));
		// Bill 1001 is priced at 6 from the price list of org 1, which is mapped from centre 11.
		assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("settleprice")));
		List<DynamicObject> unmapped = Store.find("ism_settlepricedetail", new QFilter("srcentryid", "=", 10021L));
		assertEquals(1, unmapped.size());
		// The entry under unmapped centre 14 gets one row, and that row is marked failed.
		assertFalse(unmapped.get(0).getBoolean("result"));
	}
}
