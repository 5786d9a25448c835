/*
 * Runs ExecuteBizFlowTask for sm_salorder bills, first through job j35. It then runs it for three
 * bills that must each be refused: one with an execution in progress, one with a historical
 * process, and one missing from the store. The stored wf_execution rows show which flows were
 * started.
 */
package kd.scmc.ism.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J35: the task triggers a bill's business flow unless that flow is running or finished. */
public class ExecuteBizFlowTaskTest extends JobTestSupport {

	/**
	 * One task step whose params give the bill type, the bill id as a string and the flow key.
	 */
	private static String task(String id, String flow) {
		return "{\"task\":\"ExecuteBizFlowTask\",\"params\":{\"entityType\":\"sm_salorder\",\"id\":\"" + id
				+ "\",\"bizFlowKey\":\"" + flow + "\"}}";
	}

	@Test
	public void taskTriggersTheFlows() {
		String out = runJob("j35");
		assertTrue(out, out.contains("created wf_execution"));
		List<DynamicObject> flows = Store.find("wf_execution", new QFilter("businesskey", "in", new String[] { "203", "202" }));
		assertEquals(2, flows.size());
	}

	@Test
	public void runningFinishedOrFailingFlowsAreRefused() {
		String out = run("{\"sm_salorder\":[{\"id\":201,\"billno\":\"SO-201\"},{\"id\":202,\"billno\":\"SO-202\"}],"
				+ "\"wf_execution\":[{\"id\":1,\"businesskey\":\"201\",\"bizflowkey\":\"FLOW1\"}],"
				+ "\"bpm_historicalprocess\":[{\"id\":2,\"businesskey\":\"202\",\"bizflowkey\":\"FLOW1\"}]}",
				"[" + task("201", "FLOW1") + "," + task("202", "FLOW1") + "," + task("209", "FLOW1") + "]");
		assertTrue(out, out.contains("exception: kd.bos.exception.KDBizException: 单据的业务流程正在执行中，不能重复触发。"));
		assertTrue(out, out.contains("exception: kd.bos.exception.KDBizException: 单据的业务流程已执行完成，不能重复触发。"));
		// a bill that does not exist: the failure is wrapped in the task's template
		assertTrue(out, out.contains("执行业务流程失败：单据类型sm_salorder，单据ID209，业务流程标识FLOW1"));
		assertTrue(out, out.contains("失败信息：kd.bos.exception.KDBizException: 单据不存在：sm_salorder 209"));
		// Only the seeded execution of 201 remains, so none of the three tasks started a flow.
		assertEquals(1, Store.list("wf_execution").size());
	}
}
