/*
 * Runs the ClearSettleUnsettleFailLog task on job j34 and on records dated relative to now by ago,
 * then checks which records the store still holds. In the second test the ages sit on either side
 * of each limit: 2 and 25 hours for fail logs, 5 and 7 months for prices, 20 and 40 days for
 * completed task logs, and 40 and 100 days for the others.
 */
package kd.scmc.ism.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J34: the clean-up task purges fail logs, oplogs, price tables and task logs by age. */
public class ClearSettleUnsettleFailLogTest extends JobTestSupport {

	private static final String STEPS = "[{\"task\":\"ClearSettleUnsettleFailLog\"}]";

	/** The time the given amount of the calendar field ago, as data.json text. */
	private static String ago(int field, int amount) {
		// ago(Calendar.HOUR, 25) subtracts 25 hours from the current time. The result is formatted
		// yyyy-MM-dd HH:mm:ss in the default time zone.
		Calendar c = Calendar.getInstance();
		c.add(field, -amount);
		return "\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()) + "\"";
	}

	@Test
	public void taskDeletesOnlyOldRecords() {
		String out = runJob("j34");
		// The deletions must appear in this order as consecutive lines, each indented two spaces,
		// with exactly one old record removed per kind.
		assertTrue(out, out.contains("deleted ism_settle_fail_log 1\n  deleted ism_linked_bill_oplog 11\n"
				+ "  deleted ism_settleprice 21\n  deleted ism_settlepricedetail 31\n  deleted ism_tasklog 41\n"));
		assertEquals(1, Store.list("ism_settle_fail_log").size());
		assertEquals(1, Store.list("ism_linked_bill_oplog").size());
		assertEquals(1, Store.list("ism_settleprice").size());
		assertEquals(1, Store.list("ism_settlepricedetail").size());
		assertEquals(1, Store.list("ism_tasklog").size());
	}

	@Test
	public void eachKindKeepsItsOwnAge() {
		String data = "{\"ism_settle_fail_log\":[{\"id\":1,\"createdate\":" + ago(Calendar.HOUR, 2) + "},"
				+ "{\"id\":2,\"createdate\":" + ago(Calendar.HOUR, 25) + "}],"
				+ "\"ism_settleprice\":[{\"id\":21,\"createdate\":" + ago(Calendar.MONTH, 5) + "},"
				+ "{\"id\":22,\"createdate\":" + ago(Calendar.MONTH, 7) + "}],"
				+ "\"ism_tasklog\":["
				+ "{\"id\":41,\"taskstatus\":\"C\",\"createdate\":" + ago(Calendar.DATE, 20) + "},"
				+ "{\"id\":42,\"taskstatus\":\"C\",\"createdate\":" + ago(Calendar.DATE, 40) + "},"
				+ "{\"id\":43,\"taskstatus\":\"F\",\"createdate\":" + ago(Calendar.DATE, 40) + "},"
				+ "{\"id\":44,\"taskstatus\":\"F\",\"createdate\":" + ago(Calendar.DATE, 100) + "}]}";
		run(data, STEPS);
		assertNotNull(Store.load("ism_settle_fail_log", 1L));
		assertNull(Store.load("ism_settle_fail_log", 2L));
		assertNotNull(Store.load("ism_settleprice", 21L));
		assertNull(Store.load("ism_settleprice", 22L));
		// completed: one month; any status: three months
		assertNotNull(Store.load("ism_tasklog", 41L));
		assertNull(Store.load("ism_tasklog", 42L));
		assertNotNull(Store.load("ism_tasklog", 43L));
		assertNull(Store.load("ism_tasklog", 44L));
	}
}
