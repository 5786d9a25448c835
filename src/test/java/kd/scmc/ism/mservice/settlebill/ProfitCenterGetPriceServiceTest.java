/*
 * Tests ProfitCenterGetPriceService, which writes type-1 profit rows into ism_settlepricedetail
 * under ism_settleprice heads, deletes them again, and switches on the ism_profit_settle parameter
 * in im_invdbparam. Each test seeds the Store from a job's data file, calls the service through
 * the runner, then looks up detail rows by their source entry id. Pricing only writes rows while
 * that parameter is true, so on data where it is off, enableProfitSettle has to run before
 * genPriceTable, as the last two tests show.
 */
package kd.scmc.ism.mservice.settlebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J25-J28: the profit price table of bills, built, deleted and switched on through ProfitCenterGetPriceService. */
public class ProfitCenterGetPriceServiceTest extends JobTestSupport {

	/**
	 * Reads a whole classpath resource as one UTF-8 string, with the \A delimiter.
	 */
	static String text(String path) {
		try (InputStream in = ProfitCenterGetPriceServiceTest.class.getClassLoader().getResourceAsStream(path);
				Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static DynamicObject detail(long srcEntryId) {
		// Returns the first detail row with that srcentryid, or null when there is none.
		List<DynamicObject> rows = Store.find("ism_settlepricedetail", new QFilter("srcentryid", "=", srcEntryId));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** J25: each entry with two different profit centres gets a type-1 detail row priced by the matched rule. */
	@Test
	public void genPriceTableWritesProfitRowsPerEntry() {
		String out = runJob("j25");
		// The result maps each bill id to the entry ids that got a row.
		assertTrue(out, out.contains("1001=[10011]") && out.contains("1002=[10021]"));
		DynamicObject row = detail(10011L);
		assertEquals("1", row.getString("pricetype"));
		assertEquals(11L, row.getLong("supply"));
		assertEquals(12L, row.getLong("demand"));
		// 8.5 is the price of the rule matched for supplier 11 and demand 12.
		assertEquals(0, new BigDecimal("8.5").compareTo(row.getBigDecimal("settleprice")));
		assertEquals("PI-1", row.getString("sourcenum"));
		assertTrue(row.getBoolean("result"));
		// same supplier and demand profit centre: no row
		assertNull(detail(10012L));
		// Two heads, one for each of the priced bills 1001 and 1002.
		assertEquals(2, Store.list("ism_settleprice").size());
		// a blank entity returns an empty map
		assertTrue(out, out.contains("result: {}"));
	}

	/** J26: non-logistics pricing skips entries that carry a logistics bill; the EC without entity does nothing. */
	@Test
	public void noLogistPricingSkipsLogisticsEntries() {
		String out = runJob("j26");
		// Entry 10011 carries a logistics bill, so no row is written for it.
		assertNull(detail(10011L));
		assertNotNull(detail(10012L));
		assertNotNull(detail(10021L));
		assertTrue(out, out.contains("result: {}"));
		// Only the last EC call is checked: without an entity it neither creates nor deletes.
		String last = out.substring(out.lastIndexOf("> {\"ec\""));
		assertFalse(last, last.contains("created") || last.contains("deleted"));
	}

	/** J27: type-1 rows go, type-0 rows and heads still backed by them stay. */
	@Test
	public void deleteKeepsHeadsWithRemainingRows() {
		runJob("j27");
		// Only the type-0 detail 13 remains.
		assertEquals(1, Store.list("ism_settlepricedetail").size());
		assertEquals("0", Store.load("ism_settlepricedetail", 13L).getString("pricetype"));
		// head 1 stays for its type-0 row, head 3 went once its last type-1 entry was listed
		assertEquals(1, Store.list("ism_settleprice").size());
		assertNotNull(Store.load("ism_settleprice", 1L));
	}

	/** J28: a stored "false" is switched by SQL; with no row a new one is saved; a "true" row is left alone. */
	@Test
	public void enableProfitSettleUpdatesOrInserts() {
		String out = runJob("j28");
		// Param 1 was "false" and is now "true". Param 2 keeps its value 500.
		assertEquals("true", Store.load("im_invdbparam", 1L).getString("value"));
		assertEquals("500", Store.load("im_invdbparam", 2L).getString("value"));
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// exact number of changes to param 1.
		assertEquals(out, 1, out.split("changed im_invdbparam 1", -1).length - 1);

		Store.clear();
		// With the Store cleared and null data there is no parameter row, so enableProfitSettle
		// has to save a new one.
		out = run(null, "[{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"enableProfitSettle\",\"args\":[]}]");
		List<DynamicObject> params = Store.list("im_invdbparam");
		assertEquals(out, 1, params.size());
		assertEquals("ism_profit_settle", params.get(0).getString("key"));
		assertEquals("true", params.get(0).getString("value"));
	}

	/** Profit pricing is skipped while the parameter is off, and runs once it is switched on. */
	@Test
	public void pricingWaitsForTheProfitSettleSwitch() {
		// Every "value":"true" in J25's data becomes "false", which switches profit settling off.
		String data = text("jobs/j25/data.json").replace("\"value\":\"true\"", "\"value\":\"false\"");
		String gen = "{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"genPriceTable\","
				+ "\"args\":[\"im_purinbill\",{\"$set\":[1001]}]}";
		String out = run(data, "[" + gen + "]");
		assertTrue(out, out.contains("result: {}"));
		assertTrue(Store.list("ism_settlepricedetail").isEmpty());
		// Null data keeps the first run's rows. Enabling and then generating within one call list
		// now writes the row.
		out = run(null, "[{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"enableProfitSettle\",\"args\":[]},"
				+ gen + "]");
		assertNotNull(out, detail(10011L));
	}

	/** Null or empty arguments are harmless for every method. */
	@Test
	public void nullArgumentsDoNothing() {
		String out = run(text("jobs/j27/data.json"),
				"[{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"deletePriceTable\",\"args\":[null]},"
						+ "{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"deletePriceTableBySrcEntryId\",\"args\":[null]},"
						+ "{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"genPriceTable\",\"args\":[\"im_purinbill\",null]},"
						+ "{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"genPriceTableByNoLogistBill\",\"args\":[\"im_purinbill\",{\"$set\":[]}]}]");
		assertFalse(out, out.contains("exception") || out.contains("deleted"));
		// J27's data holds six detail rows, and all of them survive the null and empty arguments.
		assertEquals(6, Store.list("ism_settlepricedetail").size());
	}
}
