/*
 * Checks through job j2 and one edit-and-save script that no two enabled business-direction judge
 * records share a bill and direction. It covers stored records, a batch that repeats a pair, the
 * enable operation and an edited record, each matched by id against the expected message.
 */
package kd.scmc.ism.opplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J2: a bill and business direction may be enabled in one business-direction judge only. */
public class BizDirectUniqueValidatorTest extends JobTestSupport {

	@Test
	public void billAndDirectionStayUnique() {
		// The split happens at every line that starts with "> ", which leaves the text before the
		// first step in element 0, so step n of the job is steps[n].
		String[] steps = runJob("j2").split("(?m)^> ");
		// enabled records pass their own stored key
		assertTrue(steps[1], steps[1].contains("result: success pks [21, 22, 23]"));
		// the pair of 21 is taken; 25 (other bill, other direction) passes
		assertTrue(steps[2], steps[2].contains("24: 已启用了一条相同“单据对象”、“业务方向”的业务方向配置，该“业务方向配置”无法启用。"));
		assertTrue(steps[2], !steps[2].contains("25:"));
		// the same pair twice in one batch ends the operation
		assertTrue(steps[3], steps[3].contains("fail: 无法同时启用多条“单据对象”和“业务对象”相同的“业务方向配置”。"));
		// enabling checks the same
		assertTrue(steps[4], steps[4].contains("24: 已启用了一条相同“单据对象”、“业务方向”的业务方向配置"));
	}

	/** An enabled record edited onto the pair of another enabled record is refused. */
	@Test
	public void enabledRecordMovedOntoAnotherEnabledPairIsRefused() {
		// 22 (enabled, im_purinbill R) is edited to im_purinbill B, the pair that enabled 21 holds
		String out = run(resource("jobs/j2/data.json"), "[{\"open\":\"ism_bizdirectjudge\",\"pk\":22},"
				+ "{\"set\":\"direct\",\"value\":\"B\"},{\"operation\":\"save\"}]");
		assertTrue(out, out.contains("已启用了一条相同“单据对象”、“业务方向”的业务方向配置，该“业务方向配置”无法启用。"));
	}
}
