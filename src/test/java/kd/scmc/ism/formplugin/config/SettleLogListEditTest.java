/*
 * Runs job j32 against the settle-log list and checks the toolbar's guard when nothing is
 * selected. It also checks the filters and row counts of the task, error, process and flow lists
 * that open for the selected logs' settle bills, all in one output string.
 */
package kd.scmc.ism.formplugin.config;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J32: the settle-log list opens the job, flow and error lists of the selected logs' settle bills. */
public class SettleLogListEditTest extends JobTestSupport {

	@Test
	public void toolbarOpensListsOfTheSelectedSettleBills() {
		String out = runJob("j32");
		// nothing selected
		assertTrue(out, out.contains("exception: kd.bos.exception.KDBizException: 请选择一行数据。"));
		// the source-type F7 offers the bills with an enabled settle judgement
		assertTrue(out, out.contains("filter F7 sourcetype.id filter [id in [im_saloutbill]]"));
		// The task list is filtered to jobs 201, 202 and 203 of the selected bills. The literal
		// "\n  " matches the indented output line that follows the show line.
		assertTrue(out, out.contains("show form list of sch_task filter [job in [201, 202, 203]]\n  [list sch_task] list rows [1]\n"));
		assertTrue(out, out.contains("[list sch_errorjob] list rows [1, 2, 3]\n"));
		// 202 has a running flow and 203 a finished one: only 201's error jobs are left
		assertTrue(out, out.contains("show form list of sch_errorjob filter [fjobid in [201]]\n  [list sch_errorjob] list rows [1]\n"));
		assertTrue(out, out.contains("[list bpm_historicalprocess] list rows [1]\n"));
		assertTrue(out, out.contains("filter [billno in [SO-201, PO-202, PO-203] and (biztraceno in [T1, T1, T2])]\n"
				+ "  [list wf_execution_tree] list rows [1]\n"));
		assertTrue(out, out.contains("[list wf_deadletterjob] list rows [1]\n"));
	}
}
