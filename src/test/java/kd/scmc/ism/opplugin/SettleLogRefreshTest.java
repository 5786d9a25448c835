/*
 * Checks that the settle-log update copies each settle bill's live status into the log's detail
 * rows and derives the log's createstatus from them. detailStatus reads a stored log back as a map
 * from settle-bill id to detail status. The tests compare that map after job j33 and after two
 * hand-built runs. One run holds only an N log; the other has a partly audited log and a log whose
 * settle bill is missing.
 */
package kd.scmc.ism.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J33: the settle-log refresh takes the settle bills' real statuses into the log and its details. */
public class SettleLogRefreshTest extends JobTestSupport {

	/**
	 * Reads the stored log rather than the output, so it shows what the operation wrote. A second
	 * row with the same settle-bill id would overwrite the first in the map.
	 */
	private static Map<Long, String> detailStatus(long logId) {
		Map<Long, String> status = new HashMap<>();
		for (DynamicObject entry : Store.load("ism_settlelog", logId).getDynamicObjectCollection("entryentity")) {
			status.put(entry.getLong("settlebillid"), entry.getString("billstatus"));
		}
		return status;
	}

	@Test
	public void refreshWritesBillStatusesIntoTheLogs() {
		String out = runJob("j33");
		assertTrue(out, out.contains("operation logupdate: success pks [31, 32, 33]"));
		assertTrue(out, out.contains("operation refresh: success"));
		// all settle bills audited
		assertEquals("A", Store.load("ism_settlelog", 31L).getString("createstatus"));
		assertEquals("4", detailStatus(31).get(201L));
		assertEquals("4", detailStatus(31).get(202L));
		// one settle bill gone, one saved
		assertEquals("B", Store.load("ism_settlelog", 32L).getString("createstatus"));
		assertEquals("5", detailStatus(32).get(203L));
		assertEquals("2", detailStatus(32).get(204L));
		assertEquals("N", Store.load("ism_settlelog", 33L).getString("createstatus"));
	}

	/**
	 * Enabled mapping from a source bill to ism_billmapcfg that carries billno and maps billstatus
	 * to status. This is the mapping that the query of a settle bill's status relies on.
	 */
	private static String mapping(int id, String bill) {
		return "{\"id\":" + id + ",\"targetobj\":\"ism_billmapcfg\",\"sourcebill\":\"" + bill
				+ "\",\"bizapp\":\"057C+RJ/1S7U\",\"isenable\":true,\"colsmap\":[{\"targetobjcol\":\"billno\",\"sourcebillcol\":\"billno\"},"
				+ "{\"targetobjcol\":\"status\",\"sourcebillcol\":\"billstatus\"}]}";
	}

	@Test
	public void statusFollowsTheSettleBillsAndSkipsOnlyNLogs() {
		// only N logs: nothing is queried (there is no mapping that a query would need) and nothing written
		String out = run("{\"bos_entityobject\":[{\"id\":\"im_saloutbill\",\"number\":\"im_saloutbill\"}],"
				+ "\"ism_settlelog\":[{\"id\":3,\"sourceid\":503,\"sourcetype\":\"im_saloutbill\",\"createstatus\":\"N\"}]}",
				"[{\"operation\":\"logupdate\",\"entity\":\"ism_settlelog\",\"pks\":[3]}]");
		assertTrue(out, out.contains("result: success"));
		assertFalse(out, out.contains("changed ism_settlelog"));

		// Bill 202 is submitted (B) and 203 audited (C), while log 2's settle bill 209 does not
		// exist. Both logs start as A, with every detail row at 4.
		String data = "{\"bos_entityobject\":[{\"id\":\"pm_purorderbill\",\"number\":\"pm_purorderbill\"}],"
				+ "\"sbs_billfieldmapping\":[" + mapping(1, "im_saloutbill") + "," + mapping(2, "pm_purorderbill") + "],"
				+ "\"pm_purorderbill\":[{\"id\":202,\"billno\":\"PO-202\",\"billstatus\":\"B\"},{\"id\":203,\"billno\":\"PO-203\",\"billstatus\":\"C\"}],"
				+ "\"ism_settlelog\":["
				// a submitted and an audited bill: E; the detail row already right stays as it is
				+ "{\"id\":1,\"sourceid\":501,\"sourcetype\":\"im_saloutbill\",\"createstatus\":\"A\",\"entryentity\":["
				+ "{\"settlebillid\":202,\"settlebilltype\":\"pm_purorderbill\",\"billstatus\":\"4\"},"
				+ "{\"settlebillid\":203,\"settlebilltype\":\"pm_purorderbill\",\"billstatus\":\"4\"}]},"
				// every settle bill gone: D
				+ "{\"id\":2,\"sourceid\":502,\"sourcetype\":\"im_saloutbill\",\"createstatus\":\"A\",\"entryentity\":["
				+ "{\"settlebillid\":209,\"settlebilltype\":\"pm_purorderbill\",\"billstatus\":\"4\"}]}]}";
		out = run(data, "[{\"operation\":\"logupdate\",\"entity\":\"ism_settlelog\",\"pks\":[1,2,3]}]");
		assertTrue(out, out.contains("changed ism_settlelog 1"));
		assertEquals("E", Store.load("ism_settlelog", 1L).getString("createstatus"));
		// Worked case: 202 is B, which shows in the detail as 3, and 203 is C and stays 4. The mix
		// of submitted and audited turns log 1 to E.
		assertEquals("3", detailStatus(1).get(202L));
		assertEquals("4", detailStatus(1).get(203L));
		assertEquals("D", Store.load("ism_settlelog", 2L).getString("createstatus"));
		// 209 is absent from pm_purorderbill, so its row reads 5. With no other rows, log 2
		// becomes D.
		assertEquals("5", detailStatus(2).get(209L));
		assertEquals("N", Store.load("ism_settlelog", 3L).getString("createstatus"));
	}
}
