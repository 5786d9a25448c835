/*
 * Tests the ism_funcvalidatebase helper page through job j14 and an inline script, comparing the
 * printed billlist rows with their settlestatus values. The first test also calls BizLockUtils
 * directly around the job. It takes settle locks on bills 101 and 103 beforehand, so the page's
 * unlock action has locks to release. Afterwards it checks that those locks can be taken again.
 */
package kd.scmc.ism.formplugin.dynpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;
import kd.scmc.ism.business.utils.BizLockUtils;

/** J14: the bill helper page shows settle statuses, opens the bill, its log or price table and releases settle locks. */
public class IsmFuncValidateBaseFunctionEditTest extends JobTestSupport {

	@Test
	public void settleStatusesAndBillActions() {
		// Starts from no settle locks on the two bills. doAllLock returns an empty list when it
		// takes every lock, and a second call returns both ids because they are already held.
		BizLockUtils.releaseLock(Arrays.asList(101L, 103L), BizLockUtils.OPER_SETTLE);
		assertTrue(BizLockUtils.doAllLock(Arrays.asList(101L, 103L), BizLockUtils.OPER_SETTLE).isEmpty());
		assertEquals(2, BizLockUtils.doAllLock(Arrays.asList(101L, 103L), BizLockUtils.OPER_SETTLE).size());

		String out = runJob("j14");
		// a bill number before the bill type only shows a tip
		assertTrue(out, out.contains("tip: 请选择“单据对象”。"));
		// A -> settled, no log -> not settled, B -> failed
		assertTrue(out, out.contains("result: [{billno=P1, settlestatus=2}, {billno=P2, settlestatus=1}, {billno=P3, settlestatus=3}]"));
		assertTrue(out, out.contains("tip: 该单据不存在结算记录。"));
		assertTrue(out, out.contains("show form ism_settlelog pk=901"));
		assertTrue(out, out.contains("show form im_purinbill pk=101"));
		assertTrue(out, out.contains("tip: billNotExistSettlePriceTable"));
		assertTrue(out, out.contains("show form ism_settleprice pk=801"));
		assertTrue(out, out.contains("success: 解锁完成。"));
		// the released locks can be taken again
		assertTrue(BizLockUtils.doAllLock(Arrays.asList(101L, 103L), BizLockUtils.OPER_SETTLE).isEmpty());
		// Releases the locks the test took again, so other tests start unlocked.
		BizLockUtils.releaseLock(Arrays.asList(101L, 103L), BizLockUtils.OPER_SETTLE);
	}

	@Test
	public void multiSelectF7AddsRowsWithStatuses() {
		// Bill 101 has no settle log, 102 has a log in status D and 103 has one in status E.
		String data = "{\"bos_billmainentity\":[{\"id\":\"im_purinbill\",\"number\":\"im_purinbill\",\"name\":\"采购入库单\"}],"
				+ "\"im_purinbill\":[{\"id\":101,\"billno\":\"P1\"},{\"id\":102,\"billno\":\"P2\"},{\"id\":103,\"billno\":\"P3\"}],"
				+ "\"ism_settlelog\":[{\"id\":901,\"sourceid\":102,\"createstatus\":\"D\"},{\"id\":903,\"sourceid\":103,\"createstatus\":\"E\"}]}";
		// Row 1's bill number is set to empty, then a multi-select F7 on row 0 picks bills 102 and
		// 103 before the list is printed.
		String out = run(data, "[{\"open\":\"ism_funcvalidatebase\"},{\"set\":\"billtype\",\"value\":\"im_purinbill\"},"
				+ "{\"set\":\"billno\",\"value\":\"P1\",\"row\":0,\"entry\":\"billlist\"},{\"set\":\"billno\",\"value\":\"\",\"row\":1,\"entry\":\"billlist\"},"
				+ "{\"click\":\"billno\",\"row\":0},{\"select\":[102,103]},{\"close\":true},{\"print\":\"billlist\"}]");
		// the empty row is dropped, the old row comes first; D -> not settled, E -> settled
		assertTrue(out, out.contains("result: [{billno=P1, settlestatus=1}, {billno=P2, settlestatus=1}, {billno=P3, settlestatus=2}]"));
		assertFalse(out, out.contains("exception"));
	}
}
