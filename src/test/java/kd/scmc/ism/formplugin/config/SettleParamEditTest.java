/*
 * Checks the ism_settleparam form in two ways: job j6 walks through the validation messages and
 * pickers before a save, and an inline script edits a stored record. Both tests read the datainfo
 * entry back from Store and flatten it with describe. The columntype prefix of each row (com, sup
 * or dem) tells which tab the row came from.
 */
package kd.scmc.ism.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J6: settle parameters are edited in three tabs and saved into datainfo. */
public class SettleParamEditTest extends JobTestSupport {

	@Test
	public void editAndSaveParams() {
		// steps[k] holds the k-th step of j6 together with its output, so these indexes follow the
		// job's step order.
		String[] steps = runJob("j6").split("(?m)^> ");
		assertTrue(steps[3], steps[3].contains("fail: 请选择“供应方结算组织”或“需求方结算组织”。"));
		// the demand F7 leaves out the chosen supplier
		assertTrue(steps[5], steps[5].contains("F7 demand -> bos_org filter [id not in [0, 1]] ids [2, 3]"));
		assertTrue(steps[6], steps[6].contains("fail: 请输入业务参数信息。"));
		// a constant before its field only gives a tip
		assertTrue(steps[8], steps[8].contains("tip: 请选择目标字段名称。"));
		assertTrue(steps[9], steps[9].contains("show form ism_selectcols"));
		assertTrue(steps[11], steps[11].contains("show form list of bd_customer"));
		assertTrue(steps[18], steps[18].contains("operation save: success"));
		DynamicObjectCollection rows = Store.list("ism_settleparam").get(0).getDynamicObjectCollection("datainfo");
		// The saved rows are, in order: a common groupnumber with no constant, a supplier customer
		// 91 and a supplier groupseq G-01.
		assertEquals("com:groupnumber: sup:customer:91 sup:groupseq:G-01 ", describe(rows));
		assertEquals("内部客户甲", rows.get(1).getString("constantsdesc"));
		// The third row carries seq 3, so seq follows the saved row order.
		assertEquals(3, rows.get(2).getInt("seq"));
	}

	/** A loaded record fills the tabs; with only a demand side only the demand rows are kept, and reloading adds none. */
	@Test
	public void onlyChosenSidesAreSaved() {
		// Stored record with supplier 1 and demand 2, holding one com row, one sup row and two dem
		// rows; the dem customer row has no constant.
		String data = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\"},{\"id\":2,\"number\":\"O2\"}],"
				+ "\"ism_settleparam\":[{\"id\":95,\"number\":\"SP5\",\"supplier\":1,\"demand\":2,\"datainfo\":["
				+ "{\"seq\":1,\"columntype\":\"com\",\"targetfieldkey\":\"groupnumber\",\"valuetype\":\"e\",\"constants\":\"G\"},"
				+ "{\"seq\":2,\"columntype\":\"sup\",\"targetfieldkey\":\"groupseq\",\"valuetype\":\"e\",\"constants\":\"S\"},"
				+ "{\"seq\":3,\"columntype\":\"dem\",\"targetfieldkey\":\"groupseq\",\"valuetype\":\"e\",\"constants\":\"D\"},"
				+ "{\"seq\":4,\"columntype\":\"dem\",\"targetfieldkey\":\"customer\",\"valuetype\":\"c\"}]}]}";
		// Supplier is cleared, leaving only the demand side. The click on row 1 of the demand tab
		// opens a field picker whose returned value, customer, becomes that row's constant. The
		// second open and save checks that a reload adds no rows.
		String out = run(data, "[{\"open\":\"ism_settleparam\",\"pk\":95},"
				+ "{\"set\":\"supplier\",\"value\":null},"
				+ "{\"click\":\"demconstantsdesc\",\"row\":1},{\"close\":true,\"returnData\":\"customer\"},"
				+ "{\"operation\":\"save\"},"
				+ "{\"open\":\"ism_settleparam\",\"pk\":95},{\"operation\":\"save\"}]");
		// a condition picks a field of the mapping model
		assertTrue(out, out.contains("show form botp_selectfield caption=条件取值"));
		DynamicObjectCollection rows = Store.load("ism_settleparam", 95L).getDynamicObjectCollection("datainfo");
		// Only the two dem rows remain: the com and sup rows are gone once the supplier is
		// cleared, and the picked customer fills the second row.
		assertEquals("dem:groupseq:D dem:customer:customer ", describe(rows));
		// The second kept row is renumbered from its stored seq 4 to 2.
		assertEquals(2, rows.get(1).getInt("seq"));
	}

	/**
	 * Flattens each row to columntype:targetfieldkey:constants, printing a null constant as empty,
	 * so a whole entry can be compared in one assertion.
	 */
	private static String describe(DynamicObjectCollection rows) {
		StringBuilder text = new StringBuilder();
		for (DynamicObject row : rows) {
			String constants = row.getString("constants");
			text.append(row.getString("columntype")).append(':').append(row.getString("targetfieldkey")).append(':')
					.append(constants == null ? "" : constants).append(' ');
		}
		return text.toString();
	}
}
