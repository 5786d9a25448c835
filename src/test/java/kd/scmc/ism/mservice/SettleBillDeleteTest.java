/*
 * Checks unsettling through batchDeleteSettleBill and through the delete operation replayed by job
 * j9. The cases are ordinary deletion, a settle bill kept because another bill was pushed from it,
 * and a failed log with no bills. Each case seeds the store, runs the steps and then reads the
 * bills, settle logs and price tables back with Store.load, list and find.
 * SettleBillGenerateTest.data supplies the seeded JSON, which the cases edit before running.
 */
package kd.scmc.ism.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J9: unsettling source bills deletes their settle bills, marks or removes their logs and drops the price tables. */
public class SettleBillDeleteTest extends JobTestSupport {

	/**
	 * Calls batchDeleteSettleBill for purchase-in 1001 with the im_purinbill entity.
	 */
	private static final String UNSETTLE_1001 = "[{\"service\":\"SettleBillService\",\"method\":\"batchDeleteSettleBill\","
			+ "\"args\":[[1001],\"im_purinbill\"]}]";

	@Test
	public void deletesSettleBillsByLogAndBySourceBill() {
		String out = runJob("j9");
		// the delete op on PI-001's log, then the service on PI-002 and PI-003 (which was never settled)
		assertTrue(out, out.contains("result: success pks [81]"));
		assertTrue(out, out.contains("{messages={1003=当前单据没有结算单据，无法进行反结算。}, success=false}"));
		// Sale-outs 901 and 903 and purchase-ins 902 and 904 are the supplier and demand settle
		// bills of the two settled sources; all four must be gone.
		for (long billId : new long[] { 901L, 903L }) {
			assertNull(Store.load("im_saloutbill", billId));
		}
		for (long billId : new long[] { 902L, 904L }) {
			assertNull(Store.load("im_purinbill", billId));
		}
		assertNull(Store.load("ism_settlelog", 81L));
		// Log 82, unsettled through the service, stays in the store marked D with every entry at
		// 5, while log 81, deleted through its operation, is removed outright.
		DynamicObject log = Store.load("ism_settlelog", 82L);
		assertEquals("D", log.getString("createstatus"));
		for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
			assertEquals("5", entry.getString("billstatus"));
		}
		assertEquals(0, Store.list("ism_settleprice").size());
		assertEquals(0, Store.list("ism_settlepricedetail").size());
		// Three purchase-ins are left once the demand settle bills 902 and 904 are deleted.
		assertEquals(3, Store.list("im_purinbill").size());
	}

	@Test
	public void settleBillWithAnOtherDownstreamBillIsKept() {
		JSONObject data = SettleBillGenerateTest.data("j9");
		// a bill pushed from PI-001's settle sale-out XSCK-00001 (901)
		JSONObject link = new JSONObject();
		// The link row names the table of the sale-out's billentry, bill 901 and entry 9011. That
		// makes bill 905 a downstream bill of the supplier settle bill XSCK-00001.
		link.put("billentry_lk_stableid", ConvertMetaServiceHelper.loadTableDefine("im_saloutbill", "billentry").getTableId());
		link.put("billentry_lk_sbillid", 901L);
		link.put("billentry_lk_sid", 9011L);
		JSONObject row = new JSONObject();
		row.put("id", 9051L);
		row.put("material", 1L);
		row.put("billentry_lk", new JSONArray(java.util.Collections.<Object>singletonList(link)));
		JSONObject down = new JSONObject();
		down.put("id", 905L);
		down.put("billno", "PI-DOWN");
		down.put("billstatus", "A");
		down.put("org", 2L);
		down.put("billentry", new JSONArray(java.util.Collections.<Object>singletonList(row)));
		// The downstream bill is added to the purchase-in list so that it is in the store when the
		// run starts.
		data.getJSONArray("im_purinbill").add(down);

		String out = run(data.toJSONString(), UNSETTLE_1001);
		assertTrue(out, out.contains("1001=结算单据含有下游单据，无法删除。请删除下游单据后再重试。"));
		// The refusal leaves everything as it was: both settle bills still audited (C), log 81
		// still A, and both price tables kept.
		assertEquals("C", Store.load("im_saloutbill", 901L).getString("billstatus"));
		assertEquals("C", Store.load("im_purinbill", 902L).getString("billstatus"));
		DynamicObject log = Store.load("ism_settlelog", 81L);
		assertEquals("A", log.getString("createstatus"));
		assertEquals(2, Store.list("ism_settleprice").size());
	}

	@Test
	public void failedSettleLogIsOnlyRemoved() {
		JSONObject data = SettleBillGenerateTest.data("j9");
		JSONObject log = data.getJSONArray("ism_settlelog").getJSONObject(0);
		// C marks a failed log; clearing every entry to id 0 and iscreat false leaves it naming no
		// created settle bill.
		log.put("createstatus", "C");
		for (Object entry : log.getJSONArray("entryentity")) {
			((JSONObject) entry).put("settlebillid", 0L);
			((JSONObject) entry).put("iscreat", false);
		}
		String out = run(data.toJSONString(), UNSETTLE_1001);
		// The call reports failure because there is no settle bill, yet the failed log is still
		// deleted. Log 82 of the other source keeps status A.
		assertTrue(out, out.contains("{messages={1001=当前单据没有结算单据，无法进行反结算。}, success=false}"));
		assertNull(Store.load("ism_settlelog", 81L));
		assertEquals("A", Store.load("ism_settlelog", 82L).getString("createstatus"));
		// the bills named by the failed log are not touched; PI-001's price table goes with it
		assertEquals(2, Store.list("im_saloutbill").size());
		// The price table whose sourceid is 1001 goes with the log, while the other source's table
		// stays, leaving one.
		List<DynamicObject> prices = Store.find("ism_settleprice", new QFilter("sourceid", "=", 1001L));
		assertEquals(0, prices.size());
		assertEquals(1, Store.list("ism_settleprice").size());
	}
}
