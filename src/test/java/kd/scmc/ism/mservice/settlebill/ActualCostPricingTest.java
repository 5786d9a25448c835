/*
 * Tests SettleBillService.handleBillActualPrcing, which copies actual cost records onto a virtual
 * sales-out bill, its paired purchase-in bill and their settle price detail rows. Most tests load
 * J30's data file as text and change it with exact string replacements to set up one case: a
 * supplier-only entry, a failing filter, a USD settle currency or a discount. They then run the
 * single PRICE call and read the stored entries. String.replace does nothing when its target is
 * absent, so a change to the spacing or content of data.json can leave a test running on unchanged
 * data.
 */
package kd.scmc.ism.mservice.settlebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Scanner;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J30: virtual sales-out/purchase-in bills priced at actual cost (SettleBillService.handleBillActualPrcing). */
public class ActualCostPricingTest extends JobTestSupport {

	/**
	 * Prices sales-out bill 2001. Its demand side, purchase-in bill 3001, is reached through the
	 * entry links in the data.
	 */
	private static final String PRICE = "[{\"service\":\"SettleBillService\",\"method\":\"handleBillActualPrcing\","
			+ "\"args\":[\"im_saloutbill\",{\"$set\":[2001]}]}]";

	private static String text(String path) {
		try (InputStream in = ActualCostPricingTest.class.getClassLoader().getResourceAsStream(path);
				Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// resource.
			return s.useDelimiter("\\A").next();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static DynamicObject entry(String entity, long billId, int row) {
		return Store.load(entity, billId).getDynamicObjectCollection("billentry").get(row);
	}

	private static boolean same(String expected, BigDecimal actual) {
		// Null counts as a mismatch, and compareTo ignores scale, so "20" equals 20.00.
		return actual != null && new BigDecimal(expected).compareTo(actual) == 0;
	}

	/** The couple with a cost record is priced on both bills and in the price table; the other is reported. */
	@Test
	public void pricesCoupleFromCostRecord() {
		String out = runJob("j30");
		// An entry without a cost record reports the same reason under both bill ids, while the
		// other entries are still priced.
		assertTrue(out, out.contains("result: {2001=[核算成本记录不存在。], 3001=[核算成本记录不存在。]}"));
		DynamicObject detail = Store.load("ism_settlepricedetail", 71L);
		// Price 10 and costamount 20 mean a quantity of 2 for the priced entry.
		assertTrue(same("10", detail.getBigDecimal("price")));
		assertTrue(same("20", detail.getBigDecimal("costamount")));
		assertEquals(7L, detail.getLong("currency"));
		assertEquals(200L, detail.getLong("unit"));
		// Detail 72 is not priced and stays at 0.
		assertTrue(same("0", Store.load("ism_settlepricedetail", 72L).getBigDecimal("price")));
		// The head gets a modifydate when its details are changed.
		assertNotNull(Store.load("ism_settleprice", 70L).getDate("modifydate"));
		DynamicObject purIn = entry("im_purinbill", 3001L, 0);
		assertTrue(same("10", purIn.getBigDecimal("price")));
		assertTrue(same("20", purIn.getBigDecimal("amount")));
		// the entry without a cost record keeps its amounts
		assertTrue(same("28", entry("im_purinbill", 3001L, 1).getBigDecimal("amount")));
		DynamicObject salOut = entry("im_saloutbill", 2001L, 0);
		assertTrue(same("10", salOut.getBigDecimal("price")));
		assertTrue(same("20", salOut.getBigDecimal("amountandtax")));
		// The job's later call on a bill type other than sales-out or purchase-in is refused, and
		// the runner prints the KDBizException.
		assertTrue(out, out.contains("exception: kd.bos.exception.KDBizException: 仅采购入库单、销售出库单的虚单支持取实际成本价。"));
	}

	/** A supplier-only entry (no demand side) takes its actual cost with the price addition: 15 + 10% + 0.5. */
	@Test
	public void pricesSupplierOnlyEntryWithAddition() {
		// Replacing the demand link with addnratio 10 and addnfixedprice 0.5 makes row 2
		// supplier-only. The added cost record gives it a unit cost of 15 over base qty 3.
		String out = run(text("jobs/j30/data.json")
				.replace("\"demandtype\":\"im_purinbill\",\"demandbillid\":3001,\"demandentryid\":30012",
						"\"addnratio\":10,\"addnfixedprice\":0.5")
				.replace("\"qty\":4,\"baseqty\":4", "\"qty\":3,\"baseqty\":3,\"taxrate\":9")
				.replace("\"unitactualcost\":11}", "\"unitactualcost\":11},{\"bizbillentryid\":20012,\"baseunit\":200,"
						+ "\"baseqty\":3,\"actualcost\":45,\"unitactualcost\":15}"), PRICE);
		DynamicObject salOut = entry("im_saloutbill", 2001L, 1);
		// 15 plus 10% is 16.5, plus 0.5 is 17, and times qty 3 that is 51.
		assertTrue(out, same("17", salOut.getBigDecimal("price")) && same("51", salOut.getBigDecimal("amount")));
		// Tax at 9% of 51 is 4.59.
		assertTrue(out, same("4.59", salOut.getBigDecimal("taxamount")));
	}

	/** Bills and entries that may not take the actual cost are left out with their reason. */
	@Test
	public void filtersGiveTheirReasons() {
		String data = text("jobs/j30/data.json");
		// Status B and the missing currency fields fail bill 2001 at the bill-level check, so
		// nothing is saved.
		String out = run(data.replace("\"billstatus\":\"C\",\"invscheme\":600,\"settlecurrency\":7,\"currency\":7,"
				+ "\"exchangerate\":1,\"exratetable\":800,\"exratedate\":\"2024-03-01\",\"istax\":true,\n   \"billentry\":[\n"
				+ "    {\"id\":20011", "\"billstatus\":\"B\",\"invscheme\":600,\"billentry\":[{\"id\":20011"), PRICE);
		assertTrue(out, out.contains("2001=[单据必须是 单据状态为已审核，是否虚单为是，库存事务.是否存在存货核算为是 才能取实际成本价。]"));
		assertFalse(out, out.contains("changed"));

		// Store.clear() resets the in-memory data, so each case starts from the file alone.
		Store.clear();
		// Warehouse W1 set to isstockaccout false fails the entry.
		out = run(data.replace("{\"id\":400,\"number\":\"W1\",\"name\":\"WH 1\",\"isstockaccout\":true}",
				"{\"id\":400,\"number\":\"W1\",\"name\":\"WH 1\",\"isstockaccout\":false}"), PRICE);
		assertTrue(out, out.contains("2001=[仓库.是否参与核算为否。]"));
		assertFalse(out, out.contains("changed"));

		Store.clear();
		// A settlepricesrc other than acp on detail 72 makes its entry refuse the actual cost.
		out = run(data.replace("{\"id\":72,\"srcid\":5001,\"pricetype\":\"0\",\"settlepricesrc\":\"acp\"",
				"{\"id\":72,\"srcid\":5001,\"pricetype\":\"0\",\"settlepricesrc\":\"7\""), PRICE);
		assertTrue(out, out.contains("2001=[分录取价来源不是取”实际成本价“，无法进行取实际成本价。]"));
		// Detail 71 is still changed, so one refused entry does not stop the rest of the bill.
		assertTrue(out, out.contains("changed ism_settlepricedetail 71"));
	}

	/** J30's data with the purchase side settled in USD at the given rate and quotation. */
	private static String usdPurchase(String rate) {
		// Adds USD as currency id 8 with precision 2 and makes it the purchase bill's settle
		// currency. Currency 7 stays as the base currency. rate supplies exchangerate and
		// quotation.
		return text("jobs/j30/data.json")
				.replace("\"bd_currency\":[", "\"bd_currency\":[{\"id\":8,\"number\":\"USD\",\"name\":\"USD\",\"amtprecision\":2},")
				.replace("\"org\":2,\"isvirtualbill\":true,\"billstatus\":\"C\",\"invscheme\":600,\"settlecurrency\":7,\"currency\":7,\"exchangerate\":1,",
						"\"org\":2,\"isvirtualbill\":true,\"billstatus\":\"C\",\"invscheme\":600,\"settlecurrency\":8,\"currency\":7," + rate);
	}

	/** Purchase side in USD (direct rate 7, base CNY): the base tax is the settle tax times the rate. */
	@Test
	public void foreignSettleCurrencyGivesBaseTaxAtTheRate() {
		String out = run(usdPurchase("\"exchangerate\":7,\"quotation\":\"0\",")
				.replace("{\"id\":30011,\"seq\":1,", "{\"id\":30011,\"seq\":1,\"taxrate\":13,"), PRICE);
		DynamicObject purIn = entry("im_purinbill", 3001L, 0);
		// cost 20 CNY = 2.86 USD, tax 0.37 USD = 2.59 CNY
		assertTrue(out, same("2.86", purIn.getBigDecimal("amount")) && same("0.37", purIn.getBigDecimal("taxamount")));
		// 0.37 × 7 = 2.59 in base currency, and 20 + 2.59 = 22.59.
		assertTrue(out, same("2.59", purIn.getBigDecimal("curtaxamount")) && same("22.59", purIn.getBigDecimal("curamountandtax")));
	}

	/** An indirect rate whose product needs rounding is rounded, not refused. */
	@Test
	public void indirectRateIsRounded() {
		// Quotation 1 with rate 0.1428 gives 20 × 0.1428 = 2.856, rounded to 2.86.
		String out = run(usdPurchase("\"exchangerate\":0.1428,\"quotation\":\"1\","), PRICE);
		assertFalse(out, out.contains("exception"));
		assertTrue(out, same("2.86", entry("im_purinbill", 3001L, 0).getBigDecimal("amount")));
	}

	/** Discount amounts: 10% off (type A) and 1 off per unit (type B), qty 2, amount 20. */
	@Test
	public void discountAmountsFollowTheDiscountRate() {
		run(text("jobs/j30/data.json").replace("{\"id\":30011,\"seq\":1,", "{\"id\":30011,\"seq\":1,\"discounttype\":\"A\",\"discountrate\":10,"), PRICE);
		DynamicObject purIn = entry("im_purinbill", 3001L, 0);
		// With type A at rate 10, amount 20 is the net of a gross of about 22.22, so the discount
		// is 2.22.
		assertTrue(String.valueOf(purIn.get("discountamount")), same("2.22", purIn.getBigDecimal("discountamount")));
		Store.clear();
		run(text("jobs/j30/data.json").replace("{\"id\":30011,\"seq\":1,", "{\"id\":30011,\"seq\":1,\"discounttype\":\"B\",\"discountrate\":1,"), PRICE);
		purIn = entry("im_purinbill", 3001L, 0);
		// With type B, 1 off per unit on qty 2 gives a discount of 2, and the gross price is 10 +
		// 1 = 11.
		assertTrue(String.valueOf(purIn.get("discountamount")), same("2", purIn.getBigDecimal("discountamount")));
		assertTrue(same("11", purIn.getBigDecimal("price")));
	}
}
