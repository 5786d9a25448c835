/*
 * Verifies the price-rule save checks. Job j7 must report the missing custom price and tax
 * plug-ins only for entry row 2 of rule 62. It must then save rule 61 and switch on the group
 * ACP_GROUP in the store. The second test saves hand-built rules to show that the group is written
 * only when a rule names acp and the group is still disabled.
 */
package kd.scmc.ism.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J7: saving price rules checks the custom plug-ins and enables the actual-cost price group when a rule uses it. */
public class InterSettleRuleSaveTest extends JobTestSupport {

	/**
	 * Id of the group record that the save switches on; the seeded im_bizgroupsetting row and the
	 * expected "changed" line are both keyed by it.
	 */
	private static final long ACP_GROUP = 2276807781145259008L;

	@Test
	public void saveChecksPluginsAndEnablesAcp() {
		String[] steps = runJob("j7").split("(?m)^> ");
		assertTrue(steps[1], steps[1].contains("62: 请填写取价信息第2行的“自定义取价插件”。"));
		assertTrue(steps[1], steps[1].contains("62: 请填写取价信息第2行的“自定义取税率插件”。"));
		assertFalse(steps[1], steps[1].contains("第1行") || steps[1].contains("第3行"));
		assertTrue(steps[2], steps[2].contains("result: success pks [61]"));
		assertTrue(steps[2], steps[2].contains("changed im_bizgroupsetting " + ACP_GROUP));
		assertEquals("1", Store.load("im_bizgroupsetting", ACP_GROUP).getString("enable"));
	}

	/** Rules without "acp" leave the group alone, and an enabled group is not enabled again. */
	@Test
	public void acpGroupEnabledOnlyWhenUsedAndDisabled() {
		// Rule 63 lists only source 2 and rule 64 lists acp, so the first save has no reason to
		// touch the group and the second finds it already enabled.
		String rules = "\"ism_interorgsettlerule\":[{\"id\":63,\"number\":\"PR3\",\"entryentity\":[{\"seq\":1,\"settlesource\":\",2,\"}]},"
				+ "{\"id\":64,\"number\":\"PR4\",\"entryentity\":[{\"seq\":1,\"settlesource\":\",acp,\"}]}]";
		String steps = "[{\"operation\":\"save\",\"entity\":\"ism_interorgsettlerule\",\"pks\":[63]}]";
		String out = run("{\"im_bizgroupsetting\":[{\"id\":" + ACP_GROUP + ",\"number\":\"ACP\",\"enable\":\"0\"}]," + rules + "}", steps);
		assertTrue(out, out.contains("result: success pks [63]"));
		assertFalse(out, out.contains("im_bizgroupsetting"));

		// Runs between the two scenarios, so the second is checked only against its own seed,
		// where the group is already "1".
		Store.clear();
		out = run("{\"im_bizgroupsetting\":[{\"id\":" + ACP_GROUP + ",\"number\":\"ACP\",\"enable\":\"1\"}]," + rules + "}",
				steps.replace("63", "64"));
		assertTrue(out, out.contains("result: success pks [64]"));
		assertFalse(out, out.contains("im_bizgroupsetting"));
	}
}
