/*
 * Exercises the settle-log list's positive and negative operations on downstream virtual bills.
 * Positive submits and audits the virtual bills that follow a log's sales or purchase orders;
 * negative deletes them unless a non-virtual bill follows. Each test seeds entity objects, the
 * isvirtualbill mappings, linked bills and logs through small JSON builders. It then runs list
 * steps and checks the printed result rows, the order of changed lines and the stored bill
 * statuses. Other tests cover a running workflow, a missing mapping, an undeletable target, one
 * result page per run and a direct service call.
 */
package kd.scmc.ism.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J31: positive/negative operations on the downstream virtual bills of settle logs. */
public class VirtualBillExecuteOpTest extends JobTestSupport {

	/** Entity objects and the "isvirtualbill" mapping of both virtual bill types. */
	private static final String BASE = "\"bos_entityobject\":[{\"id\":\"sm_salorder\",\"number\":\"sm_salorder\"},"
			+ "{\"id\":\"pm_purorderbill\",\"number\":\"pm_purorderbill\"},{\"id\":\"im_purinbill\",\"number\":\"im_purinbill\"},"
			+ "{\"id\":\"im_saloutbill\",\"number\":\"im_saloutbill\"},{\"id\":\"ism_billmapcfg\",\"number\":\"ism_billmapcfg\"}],"
			+ "\"sbs_billfieldmapping\":[" + mapping(1, "im_saloutbill") + "," + mapping(2, "im_purinbill") + "],";

	/**
	 * Enabled mapping to ism_billmapcfg whose only column is isvirtualbill. Without it the
	 * operation fails, as missingVirtualFlagMappingFailsTheOperation shows.
	 */
	private static String mapping(int id, String bill) {
		return "{\"id\":" + id + ",\"number\":\"M" + id + "\",\"targetobj\":\"ism_billmapcfg\",\"sourcebill\":\"" + bill
				+ "\",\"bizapp\":\"057C+RJ/1S7U\",\"isenable\":true,"
				+ "\"colsmap\":[{\"targetobjcol\":\"isvirtualbill\",\"sourcebillcol\":\"isvirtualbill\"}]}";
	}

	/** A bill of the entity, linked from a source bill (main table id srcTable) when srcId is not 0. */
	private static String bill(long id, String status, boolean virtual, long srcTable, long srcId) {
		// With srcId 0 no billhead_lk array is written, so the bill has no source. For example,
		// bill(399, "B", true, 90001, 202) gives virtual bill B-399, status B, linked to bill 202
		// through table 90001.
		return "{\"id\":" + id + ",\"billno\":\"B-" + id + "\",\"billstatus\":\"" + status + "\",\"isvirtualbill\":" + virtual
				+ (srcId == 0 ? "" : ",\"billhead_lk\":[{\"billhead_lk_stableid\":" + srcTable
						+ ",\"billhead_lk_sbillid\":" + srcId + "}]")
				+ "}";
	}

	/**
	 * Log with source number S-sourceId and createstatus A, whose detail rows are given as text.
	 * For example, log(1, 501, demand(202)) holds purchase order 202 as its demand row.
	 */
	private static String log(long id, long sourceId, String settleBills) {
		return "{\"id\":" + id + ",\"sourceid\":" + sourceId + ",\"sourcenum\":\"S-" + sourceId
				+ "\",\"createstatus\":\"A\",\"entryentity\":[" + settleBills + "]}";
	}

	/**
	 * Detail row of relation type demand that points at a pm_purorderbill settle bill.
	 */
	private static String demand(long id) {
		return "{\"relationtype\":\"demand\",\"settlebillid\":" + id + ",\"settlebilltype\":\"pm_purorderbill\"}";
	}

	/**
	 * Detail row of relation type supplier that points at an sm_salorder settle bill.
	 */
	private static String supplier(long id) {
		return "{\"relationtype\":\"supplier\",\"settlebillid\":" + id + ",\"settlebilltype\":\"sm_salorder\"}";
	}

	/**
	 * List script: open the settle-log list, select the given logs, run op and print the result's
	 * entryentity. For example, steps("negativeop", 1, 2) selects [1,2].
	 */
	private static String steps(String op, long... logIds) {
		StringBuilder ids = new StringBuilder();
		for (long id : logIds) {
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		}
		return "[{\"list\":\"ism_settlelog\"},{\"select\":[" + ids + "]},{\"operation\":\"" + op + "\"},"
				+ "{\"print\":\"entryentity\"}]";
	}

	/**
	 * Gives null for a bill that is no longer stored, so a deleted bill is not read as a status.
	 */
	private static String status(String entity, long id) {
		DynamicObject bill = Store.load(entity, id);
		return bill == null ? null : bill.getString("billstatus");
	}

	@Test
	public void positiveOpSubmitsAndAuditsVirtualBillsAndShowsTheResult() {
		String out = runJob("j31");
		assertTrue(out, out.contains("{sourcenum=XSCK-501, failcause=下游虚单正向处理成功。"));
		assertTrue(out, out.contains("{sourcenum=XSCK-502, failcause=结算状态为路径匹配失败、无需生成结算单、结算单生成中、结算单已删除的结算记录不需要处理。"));
		assertTrue(out, out.contains("{sourcenum=XSCK-503, failcause=结算记录中销售订单和采购订单才能进行下游虚单正向处理。"));
		assertTrue(out, out.contains("{sourcenum=XSCK-504, failcause=没有需要正向处理的下游虚单。"));
		assertEquals("C", status("im_saloutbill", 301));
		assertEquals("C", status("im_purinbill", 302));
		assertEquals("A", status("im_purinbill", 304));
		List<DynamicObject> oplogs = Store.list("ism_linked_bill_oplog");
		assertEquals(4, oplogs.size());
		Set<String> traces = new HashSet<>();
		for (DynamicObject oplog : oplogs) {
			traces.add(oplog.getString("trace"));
		}
		// All four oplog records of one run must share a single trace value.
		assertEquals(1, traces.size());
	}

	@Test
	public void positiveOpAuditsByPriorityAndSkipsAuditedAndRealBills() {
		// PO 202 (priority 1) -> purin 399 (B); PO 206 (priority 2) -> purin 302 (A);
		// SO 201 -> salout 303 (audited) and salout 304 (not virtual): nothing to do for log 2.
		String data = "{" + BASE
				+ "\"pm_purorderbill\":[" + bill(202, "C", true, 0, 0) + "," + bill(206, "C", true, 0, 0) + "],"
				+ "\"sm_salorder\":[" + bill(201, "C", true, 0, 0) + "],"
				+ "\"im_purinbill\":[" + bill(399, "B", true, 90001, 202) + "," + bill(302, "A", true, 90001, 206) + "],"
				+ "\"im_saloutbill\":[" + bill(303, "C", true, 90002, 201) + "," + bill(304, "A", false, 90002, 201) + "],"
				+ "\"ism_settlelog\":[" + log(1, 501, demand(202) + "," + demand(206)) + "," + log(2, 502, supplier(201))
				+ "]}";
		String out = run(data, steps("positiveop", 1, 2));
		assertTrue(out, out.contains("{sourcenum=S-501, failcause=下游虚单正向处理成功。"));
		assertTrue(out, out.contains("{sourcenum=S-502, failcause=没有需要正向处理的下游虚单。"));
		// submit 302, then audit priority 1 (399) before priority 2 (302)
		int submit302 = out.indexOf("changed im_purinbill 302");
		int audit399 = out.indexOf("changed im_purinbill 399");
		int audit302 = out.indexOf("changed im_purinbill 302", submit302 + 1);
		assertTrue(out, submit302 >= 0 && submit302 < audit399 && audit399 < audit302);
		assertEquals("C", status("im_purinbill", 302));
		assertEquals("C", status("im_purinbill", 399));
		assertEquals("A", status("im_saloutbill", 304));
		// Log 2 has nothing to do: salout 303 is already audited and 304 is not virtual, so no
		// salout bill changes.
		assertFalse(out, out.contains("changed im_saloutbill"));
	}

	@Test
	public void negativeOpRevertsVirtualBillsUnlessARealBillFollows() {
		// log 1: PO 202 -> purin 302 (audited) -> salout 303 (submitted), all virtual: both are deleted.
		// log 2: SO 201 -> salout 305 (virtual) -> purin 306 (not virtual): nothing is touched.
		String data = "{" + BASE
				+ "\"pm_purorderbill\":[" + bill(202, "C", true, 0, 0) + "],"
				+ "\"sm_salorder\":[" + bill(201, "C", true, 0, 0) + "],"
				+ "\"im_purinbill\":[" + bill(302, "C", true, 90001, 202) + "," + bill(306, "C", false, 90004, 305) + "],"
				+ "\"im_saloutbill\":[" + bill(303, "B", true, 90003, 302) + "," + bill(305, "C", true, 90002, 201) + "],"
				+ "\"ism_settlelog\":[" + log(1, 501, demand(202)) + "," + log(2, 502, supplier(201)) + "]}";
		String out = run(data, steps("negativeop", 1, 2));
		assertTrue(out, out.contains("{sourcenum=S-501, failcause=下游虚单反向处理成功。"));
		assertTrue(out, out.contains("{sourcenum=S-502, failcause=下游虚单存在下游单据，不能反向处理。"));
		assertNull(Store.load("im_purinbill", 302L));
		assertNull(Store.load("im_saloutbill", 303L));
		assertEquals("C", status("im_saloutbill", 305));
		assertEquals("C", status("im_purinbill", 306));
		assertEquals("C", status("pm_purorderbill", 202));
	}

	@Test
	public void runningFlowOnASettleBillBlocksItsLog() {
		String data = "{" + BASE
				+ "\"pm_purorderbill\":[" + bill(202, "C", true, 0, 0) + "," + bill(203, "C", true, 0, 0) + "],"
				+ "\"im_purinbill\":[" + bill(302, "A", true, 90001, 202) + "," + bill(303, "A", true, 90001, 203) + "],"
				+ "\"wf_execution\":[{\"id\":1,\"businesskey\":\"202\"}],"
				+ "\"ism_settlelog\":[" + log(1, 501, demand(202)) + "," + log(2, 502, demand(203)) + "]}";
		// The wf_execution row's businesskey 202 is the settle bill of log 1 only, so log 1 is
		// refused while log 2 still audits 303.
		String out = run(data, steps("positiveop", 1, 2));
		assertTrue(out, out.contains("{sourcenum=S-501, failcause=结算单据存在“正在运行”或“挂起”的流程实例"));
		assertTrue(out, out.contains("{sourcenum=S-502, failcause=下游虚单正向处理成功。"));
		assertEquals("A", status("im_purinbill", 302));
		assertEquals("C", status("im_purinbill", 303));
	}

	@Test
	public void resultPageShowsOnlyTheMessagesOfItsOwnRun() {
		String data = "{" + BASE
				+ "\"pm_purorderbill\":[" + bill(202, "C", true, 0, 0) + "," + bill(203, "C", true, 0, 0) + "],"
				+ "\"ism_settlelog\":[" + log(1, 501, demand(202)) + "," + log(2, 502, demand(203)) + "]}";
		// The result page is closed between the two runs. The second page must hold only the
		// negative run's message for log 2, and the two runs leave two oplog records in all.
		String out = run(data, "[{\"list\":\"ism_settlelog\"},{\"select\":[1]},{\"operation\":\"positiveop\"},"
				+ "{\"close\":true},{\"select\":[2]},{\"operation\":\"negativeop\"},{\"print\":\"entryentity\"}]");
		assertTrue(out, out.contains("result: [{sourcenum=S-502, failcause=没有需要反向处理的下游虚单。"));
		assertFalse(out, out.contains("result: [{sourcenum=S-501"));
		assertEquals(2, Store.list("ism_linked_bill_oplog").size());
	}

	@Test
	public void missingVirtualFlagMappingFailsTheOperation() {
		// The seed has no sbs_billfieldmapping, so isvirtualbill is unmapped. The operation
		// reports an invoke error, writes no oplog and leaves 302 at A.
		String data = "{\"bos_entityobject\":[{\"id\":\"pm_purorderbill\",\"number\":\"pm_purorderbill\"}],"
				+ "\"pm_purorderbill\":[" + bill(202, "C", true, 0, 0) + "],"
				+ "\"im_purinbill\":[" + bill(302, "A", true, 90001, 202) + "],"
				+ "\"ism_settlelog\":[" + log(1, 501, demand(202)) + "]}";
		String out = run(data, "[{\"operation\":\"positiveop\",\"entity\":\"ism_settlelog\",\"pks\":[1]}]");
		assertTrue(out, out.contains("ISM-VirtualBillHandleService-virtualBillExecuteOp invoke error"));
		assertTrue(out, out.contains("结算单据映射配置的“是否虚单”字段未配置"));
		assertEquals("A", status("im_purinbill", 302));
		assertTrue(Store.list("ism_linked_bill_oplog").isEmpty());
	}

	@Test
	public void negativeOpLeavesTheSourceBillsWhenATargetCannotBeDeleted() {
		// log 1: PO 202 -> purin 302 (audited) -> salout 303 (submitted), all virtual; salout 303 cannot be deleted,
		// so purin 302, which 303 still follows, is left as it is
		String data = "{" + BASE
				+ "\"pm_purorderbill\":[" + bill(202, "C", true, 0, 0) + "],"
				+ "\"im_purinbill\":[" + bill(302, "C", true, 90001, 202) + "],"
				+ "\"im_saloutbill\":[" + bill(303, "B", true, 90003, 302).replace("B-303", "KEEP-303") + "],"
				+ "\"ism_settlelog\":[" + log(1, 501, demand(202)) + "]}";
		String out = run(data, steps("negativeop", 1));
		assertTrue(out, out.contains("{sourcenum=S-501, failcause=KEEP-303："));
		assertEquals("A", status("im_saloutbill", 303));
		assertEquals("C", status("im_purinbill", 302));
	}

	@Test
	public void serviceWithEmptyBillInfoReturnsEmptyMap() {
		// Calls virtualBillExecuteOp directly with an empty map, null, an empty map and true, and
		// with no seed data. It must get an empty map back.
		String out = run(null, "[{\"service\":\"VirtualBillHandleService\",\"method\":\"virtualBillExecuteOp\","
				+ "\"args\":[{},null,{},true]}]");
		assertTrue(out, out.contains("result: {}"));
	}
}
