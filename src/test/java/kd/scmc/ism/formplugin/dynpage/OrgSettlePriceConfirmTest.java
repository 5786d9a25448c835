/*
 * Tests confirming settle prices on ism_orgsettleprice. Jobs j19 and j20, and inline scripts built
 * on QUERY, query the workbench, price rows and confirm them. The tests then read settle price
 * details, task logs and costing records back from Store. The data helper reads a job's data.json,
 * so a test can rerun that job's data with its own steps or with an edited copy of the data.
 */
package kd.scmc.ism.formplugin.dynpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J19, J20: confirming priced rows of the org settle-price workbench, and pricing with confirmation in one step. */
public class OrgSettlePriceConfirmTest extends JobTestSupport {

	/**
	 * Shared opening steps: they set the user and org context, choose supplier org 1,
	 * im_saloutbill and a date range, then refresh. The steps carry no brackets, so each test
	 * wraps them in its own array.
	 */
	private static final String QUERY = "{\"context\":{\"user\":7,\"org\":1}},{\"open\":\"ism_orgsettleprice\"},"
			+ "{\"set\":\"balanceorg_q\",\"value\":[1]},{\"set\":\"billtypebiz\",\"value\":\",im_saloutbill,\"},"
			+ "{\"set\":\"daterange_enddate\",\"value\":\"2024-05-20\"},{\"set\":\"daterange_startdate\",\"value\":\"2024-05-01\"},"
			+ "{\"operation\":\"dorefresh\"}";

	/**
	 * Writes a successful price result into row 0's priceinfo_tag, for detail 701 at price 10 and
	 * tax price 11.3, along with the supply and demand bill entries it came from.
	 */
	private static final String PRICED_ROW_0 = "{\"set\":\"priceinfo_tag\",\"row\":0,\"entry\":\"entryentity\",\"value\":"
			+ "\"{\\\"priceDetailId\\\":701,\\\"settleSource\\\":\\\"1\\\",\\\"settlePrice\\\":10,\\\"settleTaxPrice\\\":11.3,"
			+ "\\\"result\\\":true,\\\"supBills\\\":[{\\\"supinfo\\\":[\\\"im_saloutbill\\\",501,5011],\\\"fields\\\":{\\\"price\\\":10}}],"
			+ "\\\"demBills\\\":[{\\\"deminfo\\\":[\\\"im_purinbill\\\",601,6011],\\\"fields\\\":{\\\"price\\\":10}}]}\"}";

	private static String data(String job) {
		// The \A delimiter makes next() return the whole resource as one token.
		try (java.io.InputStream in = OrgSettlePriceConfirmTest.class.getClassLoader()
				.getResourceAsStream("jobs/" + job + "/data.json")) {
			java.util.Scanner s = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
			return s.next();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static BigDecimal settlePrice(long detailId) {
		return Store.load("ism_settlepricedetail", detailId).getBigDecimal("settleprice");
	}

	/** J19: the formula row goes to inventory costing, the actual-cost row to the EC service; both come back priced. */
	@Test
	public void confirmHandsPricedRowsOnAndTheirPricesComeBack() {
		String out = runJob("j19");
		// compareTo is used because BigDecimal.equals also compares scale, so 10 would not equal
		// 10.00.
		assertEquals(0, new BigDecimal("10").compareTo(settlePrice(701)));
		assertEquals(0, new BigDecimal("20").compareTo(settlePrice(702)));
		List<DynamicObject> logs = Store.list("ism_tasklog");
		assertEquals(2, logs.size());
		for (DynamicObject log : logs) {
			assertEquals("C", log.getString("taskstatus"));
			// Both confirmations are logged in one batch, so every log's batchid equals the first
			// log's.
			assertEquals(logs.get(0).getLong("batchid"), log.getLong("batchid"));
		}
		// the costing record of the formula row took the new price
		DynamicObject costRecord = Store.load("cal_costrecord_subentity", 71L);
		// Costing entry 0 took price 10 while entry 1 stays at zero.
		assertEquals(0, new BigDecimal("10").compareTo(costRecord.getDynamicObjectCollection("entry").get(0)
				.getBigDecimal("unitactualcost")));
		assertEquals(0, BigDecimal.ZERO.compareTo(costRecord.getDynamicObjectCollection("entry").get(1)
				.getBigDecimal("unitactualcost")));
		assertTrue(out, out.contains("[ism_confirmprogress] label successlabel: 2"));
		assertTrue(out, out.contains("[ism_confirmprogress] label faillabel: 0"));
	}

	/** J19: with nothing priced, or only a failed price, nothing is confirmed; closing with priced rows asks first. */
	@Test
	public void onlySuccessfullyPricedRowsAreConfirmed() {
		// The first confirm runs with nothing priced. Then row 0 is marked F yet given a
		// successful priceinfo_tag, and confirm runs again. Finally the form is closed and the
		// prompt is answered Yes.
		String out = run(data("j19"), "[" + QUERY + ",{\"operation\":\"confirm\"},"
				+ "{\"set\":\"result\",\"value\":\"F\",\"row\":0,\"entry\":\"entryentity\"}," + PRICED_ROW_0 + ","
				+ "{\"operation\":\"confirm\"},{\"close\":true},{\"answer\":\"Yes\"}]");
		String tip = "tip: 取价成功的数据才可确认，请检查所选分录的取价结果。";
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of tips, one for each refused confirm.
		assertEquals(out, 2, out.split(tip, -1).length - 1);
		assertTrue(Store.list("ism_tasklog").isEmpty());
		assertTrue(out, out.contains("confirm (OKCancel, closeConfirm)"));
	}

	/** J20: every row is priced by its actual cost and confirmed at once. */
	@Test
	public void priceAndConfirmAllRowsByActualCost() {
		String out = runJob("j20");
		// Pricing with no selection asks first, under the priceConfirmAll key.
		assertTrue(out, out.contains("confirm (OKCancel, priceConfirmAll)"));
		assertEquals(0, new BigDecimal("8").compareTo(settlePrice(701)));
		assertEquals(0, new BigDecimal("15").compareTo(settlePrice(702)));
		List<DynamicObject> logs = Store.list("ism_tasklog");
		assertEquals(1, logs.size());
		assertEquals("2", logs.get(0).getString("tasktype"));
		assertEquals("C", logs.get(0).getString("taskstatus"));
		assertTrue(out, out.contains("[ism_confirmprogress] label successlabel: 2"));
	}

	/** J20: with a selection only the selected rows are priced and confirmed, without asking. */
	@Test
	public void priceAndConfirmSelectedRowsOnly() {
		// Only row index 1 is selected, so detail 701 stays at zero and only 702 gets 15.
		String out = run(data("j20"), "[" + QUERY + ",{\"select\":[1],\"entry\":\"entryentity\"},"
				+ "{\"operation\":\"priceconfirm\"}]");
		assertFalse(out, out.contains("priceConfirmAll"));
		assertEquals(0, BigDecimal.ZERO.compareTo(settlePrice(701)));
		assertEquals(0, new BigDecimal("15").compareTo(settlePrice(702)));
	}

	/** J20: the purchase row's deductible amount is its base tax, whatever intercostamt it held before. */
	@Test
	public void actualCostRepricingDeductsTheNewInterCostAmount() {
		// replaceFirst makes entry 6011 of the j20 data start with intercostamt 5 and tax rate 13,
		// depending on the exact spacing of that resource text. All rows are then priced and the
		// prompt is answered Yes.
		run(data("j20").replaceFirst("\"id\": 6011,", "\"id\": 6011, \"intercostamt\": 5, \"taxrate\": 13,"),
				"[" + QUERY + ",{\"operation\":\"priceconfirm\"},{\"answer\":\"Yes\"}]");
		DynamicObject purIn = Store.load("im_purinbill", 601L).getDynamicObjectCollection("billentry").get(0);
		// After repricing, intercostamt is 8, and 1.04 is 8 × 13%, so the deductible amount
		// follows the new amount, not the old 5.
		assertEquals(0, new BigDecimal("8").compareTo(purIn.getBigDecimal("intercostamt")));
		assertEquals(0, new BigDecimal("1.04").compareTo(purIn.getBigDecimal("curdeductibleamt")));
	}
}
