/*
 * Checks the services that write confirmed settle prices back: the costing callback
 * SettlePriceConfirmECService, ActualCostPriceECService and the AR/AP push on the price-change
 * event. Each test seeds the in-memory Store from a job's data, runs the EC or job calls, then
 * reads back settle prices in ism_settlepricedetail, bill entry prices, and the status and info of
 * ism_tasklog through the small loaders below. BigDecimal values are compared with compareTo so
 * that a difference in scale, such as 10 against 10.00, does not fail a test.
 */
package kd.scmc.ism.mservice.kdtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J21-J23: the costing callback, the actual-cost EC service and the AR/AP push on the price-change event. */
public class SettlePriceConfirmTest extends JobTestSupport {

	/**
	 * Reads settleprice straight from the Store, so it reflects what the services saved.
	 */
	private static BigDecimal settlePrice(long detailId) {
		return Store.load("ism_settlepricedetail", detailId).getBigDecimal("settleprice");
	}

	/**
	 * row is the zero-based position in the billentry collection, not an entry id.
	 */
	private static BigDecimal entryPrice(String entity, long billId, int row) {
		return Store.load(entity, billId).getDynamicObjectCollection("billentry").get(row).getBigDecimal("price");
	}

	private static DynamicObject taskLog(long id) {
		return Store.load("ism_tasklog", id);
	}

	/** J21: succeeded rows get their prices, a failed row is listed with its cause, a repeated callback is skipped. */
	@Test
	public void callbackUpdatesSucceededRowsOnly() {
		String out = runJob("j21");
		assertEquals(0, new BigDecimal("10").compareTo(settlePrice(701)));
		assertEquals(0, BigDecimal.ZERO.compareTo(settlePrice(702)));
		assertEquals(0, new BigDecimal("10").compareTo(entryPrice("im_saloutbill", 501, 0)));
		assertEquals(0, BigDecimal.ZERO.compareTo(entryPrice("im_saloutbill", 501, 1)));
		assertEquals(0, new BigDecimal("10").compareTo(entryPrice("im_purinbill", 601, 0)));
		DynamicObject log = taskLog(900);
		// One success and one failure leave the task in status P, unlike C in J22 and F when a
		// bill is gone.
		assertEquals("P", log.getString("taskstatus"));
		String detail = log.getString("taskexecuteinfo_tag");
		// Priced rows are named by bill number and row in the task's JSON info.
		assertTrue(detail, detail.contains("\"supNo\":\"XSCK-01 行1\""));
		assertTrue(detail, detail.contains("XSCK-01 行2") && detail.contains("成本期间已关账"));
		// the second, identical callback finds the task already handled and changes nothing
		String second = out.substring(out.lastIndexOf("> {\"ec\""));
		assertFalse(second, second.contains("changed"));
	}

	/** J21: a group whose bill is gone is not updated and is listed as a bill failure. */
	@Test
	public void callbackListsGroupsWhoseBillIsGone() {
		// Seeds J21's data with no calls, so that the bill can be deleted before the callback
		// runs.
		run(resource("jobs/j21/data.json"), "[]");
		Store.delete("im_purinbill", 601L);
		// Passing null data keeps the Store as the first run and the delete left it.
		run(null, "[{\"ec\":\"SettlePriceConfirmECService\",\"params\":{\"callbackData\":\"{\\\"taskLogId\\\":900,"
				+ "\\\"executeResults\\\":[{\\\"status\\\":\\\"SUCCESS\\\",\\\"billIds\\\":[501,601],"
				+ "\\\"entryIds\\\":[5011,5012,6011,6012]}]}\"}}]");
		// Detail 701 keeps 0 because its group names purchase bill 601, which was deleted.
		assertEquals(0, BigDecimal.ZERO.compareTo(settlePrice(701)));
		DynamicObject log = taskLog(900);
		// A missing bill fails the whole task with status F.
		assertEquals("F", log.getString("taskstatus"));
		String detail = log.getString("taskexecuteinfo_tag");
		assertTrue(detail, detail.contains("\"confirmBillFailList\":[{") && detail.contains("数据不存在"));
	}

	/** J21: a callback without a task log id, or for an unknown task log, is ignored. */
	@Test
	public void callbackWithoutKnownTaskLogIsIgnored() {
		// The first callback has no taskLogId. The second names 901, which is not in the data.
		String out = run("{\"ism_tasklog\":[{\"id\":900,\"taskstatus\":\"A\",\"taskparam_tag\":\"[]\"}]}",
				"[{\"ec\":\"SettlePriceConfirmECService\",\"params\":{\"callbackData\":\"{\\\"executeResults\\\":[]}\"}},"
						+ "{\"ec\":\"SettlePriceConfirmECService\",\"params\":{\"callbackData\":\"{\\\"taskLogId\\\":901}\"}}]");
		assertFalse(out, out.contains("changed") || out.contains("exception"));
		// Task 900 is untouched, so neither callback fell back to some other task log.
		assertEquals("A", taskLog(900).getString("taskstatus"));
	}

	/** J22: rows whose virtual bills still exist are priced; the task log completes and lists them. */
	@Test
	public void actualCostServiceUpdatesExistingVirtualBills() {
		runJob("j22");
		assertEquals(0, new BigDecimal("10").compareTo(settlePrice(701)));
		assertEquals(0, new BigDecimal("20").compareTo(settlePrice(702)));
		// the third row names virtual bill 509, which is gone: it is skipped
		assertEquals(0, BigDecimal.ZERO.compareTo(settlePrice(703)));
		assertEquals(0, new BigDecimal("20").compareTo(entryPrice("im_purinbill", 601, 1)));
		DynamicObject log = taskLog(900);
		// Every row whose bill exists was priced, so the task is complete with status C.
		assertEquals("C", log.getString("taskstatus"));
		// Rows 1 and 2 of XSCK-01 are listed together as one range.
		assertTrue(log.getString("taskexecuteinfo_tag"), log.getString("taskexecuteinfo_tag").contains("XSCK-01 行1-2"));
	}

	/** J22: an unknown task log returns at once; one without parameters is marked failed. */
	@Test
	public void actualCostServiceWithUnknownOrEmptyTaskLog() {
		String out = run("{\"ism_tasklog\":[{\"id\":900,\"taskstatus\":\"A\"}]}",
				"[{\"ec\":\"ActualCostPriceECService\",\"params\":{\"taskLogId\":\"901\"}},"
						+ "{\"ec\":\"ActualCostPriceECService\",\"params\":{\"taskLogId\":\"900\"}}]");
		// The text before the second call's "900" argument holds only the output of the 901 call.
		String first = out.substring(0, out.indexOf("\"900\""));
		assertFalse(first, first.contains("changed"));
		// Task 900 has no taskparam_tag, so it is marked failed.
		assertEquals("F", taskLog(900).getString("taskstatus"));
		// An unknown id does not create a task log.
		assertNull(Store.load("ism_tasklog", 901L));
	}

	/** J23: the price-change event pushes AR and AP bills from the updated virtual-bill rows only. */
	@Test
	public void priceChangeEventPushesArApForUpdatedRows() {
		String out = runJob("j23");
		List<DynamicObject> ar = Store.list("ar_finarbill");
		List<DynamicObject> ap = Store.list("ap_finapbill");
		// Exactly one AR bill and one AP bill come from the single updated pair of bills.
		assertEquals(out, 1, ar.size());
		assertEquals(out, 1, ap.size());
		// only the updated row 5011 / 6011 is pushed, not the failed second row of the same bills
		assertEquals(1, ar.get(0).getDynamicObjectCollection("entry").size());
		assertEquals(1, ap.get(0).getDynamicObjectCollection("detailentry").size());
	}
}
