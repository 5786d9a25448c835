/*
 * Checks how settling purchase-in 1001 behaves when its settle log is left in the generating state
 * W. generatingData builds the store from job j8's configuration plus job j9's settle bills and
 * first log. It resets the bills to saved state A and the log entries to status 2, with the demand
 * bill 902 optional. The service is then called once, and the store is read back through Store.
 * Cases cover a redo on bills that are all present, a missing demand bill, and a part log with a
 * side never generated.
 */
package kd.scmc.ism.model.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/**
 * Settling a source bill whose log is still "generating" (W) redoes the bill operations on the settle bills
 * already generated instead of generating new ones; it cannot when one of them is gone.
 */
public class SettleOperSplitterTest extends JobTestSupport {

	/**
	 * One call of batchGenerateSettleBill for purchase-in 1001 with the im_purinbill entity; all
	 * three cases share it.
	 */
	private static final String SETTLE_1001 = "[{\"service\":\"SettleBillService\",\"method\":\"batchGenerateSettleBill\","
			+ "\"args\":[[1001],\"im_purinbill\"]}]";

	@Test
	public void generatingLogIsRedoneOnItsSettleBills() {
		String out = run(generatingData(true).toJSONString(), SETTLE_1001);
		assertTrue(out, out.contains("result: {messages={}, success=true}"));
		// no new settle bill: the two saved ones are submitted and audited
		assertEquals(1, Store.list("im_saloutbill").size());
		assertEquals("C", Store.load("im_saloutbill", 901L).getString("billstatus"));
		assertEquals("C", Store.load("im_purinbill", 902L).getString("billstatus"));
		DynamicObject log = Store.load("ism_settlelog", 81L);
		assertEquals("A", log.getString("createstatus"));
		for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
			// Every entry moves from the seeded status 2 to 4 once its bill is submitted and
			// audited.
			assertEquals("4", entry.getString("billstatus"));
		}
	}

	@Test
	public void generatingLogWithADeletedSettleBillIsNotRedone() {
		// Without 902, the redo is refused, and both the seeded sale-out and the W log are left as
		// they were.
		String out = run(generatingData(false).toJSONString(), SETTLE_1001);
		assertTrue(out, out.contains("{messages={1001=源单已生成部分结算单据，无法继续生成。}, success=false}"));
		assertEquals("A", Store.load("im_saloutbill", 901L).getString("billstatus"));
		assertEquals("W", Store.load("ism_settlelog", 81L).getString("createstatus"));
	}

	@Test
	public void partLogWithASideNeverGeneratedIsNotRedone() {
		// The log is marked part-generated (B), and its second entry is cleared to an uncreated
		// bill with id 0, so one side looks never generated.
		JSONObject data = generatingData(false);
		JSONObject log = data.getJSONArray("ism_settlelog").getJSONObject(0);
		log.put("createstatus", "B");
		JSONObject demand = log.getJSONArray("entryentity").getJSONObject(1);
		demand.put("settlebillid", 0);
		demand.put("iscreat", false);
		String out = run(data.toJSONString(), SETTLE_1001);
		assertTrue(out, out.contains("{messages={1001=源单已生成部分结算单据，无法继续生成。}, success=false}"));
	}

	/** The J8 configuration, with PI-001's log (from J9) still generating and its settle bills saved, not audited. */
	private static JSONObject generatingData(boolean withDemandBill) {
		// The data starts from j8, and its first purchase-in is kept as the source bill 1001. Job
		// j9's data supplies the generated settle bills and the log.
		JSONObject data = JSON.parseObject(resource("jobs/j8/data.json"));
		JSONObject settled = JSON.parseObject(resource("jobs/j9/data.json"));
		JSONArray purIns = new JSONArray();
		purIns.add(data.getJSONArray("im_purinbill").getJSONObject(0));
		JSONArray saleOuts = new JSONArray();
		for (Object bill : settled.getJSONArray("im_purinbill")) {
			// Of j9's purchase-ins only the demand settle bill 902 is taken, and only when asked
			// for. Without it, the list holds just the source bill, as if 902 had been deleted.
			if (withDemandBill && ((JSONObject) bill).getLongValue("id") == 902L) {
				((JSONObject) bill).put("billstatus", "A");
				purIns.add(bill);
			}
		}
		// Sale-out 901 is always added and reset to A, so the supplier side is always saved but
		// not audited.
		for (Object bill : settled.getJSONArray("im_saloutbill")) {
			if (((JSONObject) bill).getLongValue("id") == 901L) {
				((JSONObject) bill).put("billstatus", "A");
				saleOuts.add(bill);
			}
		}
		// j8's own bill lists are replaced whole, so no other bills of either type remain in the
		// store.
		data.put("im_purinbill", purIns);
		data.put("im_saloutbill", saleOuts);
		JSONObject log = settled.getJSONArray("ism_settlelog").getJSONObject(0);
		// W marks the log as still generating, which is the state the service redoes instead of
		// generating afresh.
		log.put("createstatus", "W");
		for (Object entry : log.getJSONArray("entryentity")) {
			((JSONObject) entry).put("billstatus", "2");
		}
		JSONArray logs = new JSONArray();
		logs.add(log);
		data.put("ism_settlelog", logs);
		return data;
	}
}
