/*
 * Drives SettleBillService through the JobTestSupport runner and checks its printed output.
 * validateSettle sorts bill ids into bills still to settle and bills with a failed log.
 * checkCanSettleByIds maps each bill that cannot settle to its reason. A judgement config's enable
 * flag, priority and bill filter decide which bills are taken. Each test either runs a stored job
 * by name or builds its own data JSON and a JSON list of service calls, then searches the output
 * text, so the assertions depend on the exact printed map format.
 */
package kd.scmc.ism.mservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J10: SettleBillService tells which bills still need to settle, which failed, and why a bill cannot settle. */
public class SettleBillValidateServiceTest extends JobTestSupport {

	@Test
	public void validateAndCheckBills() {
		// runJob loads job j10's data and calls, and returns the printed echo and result of every
		// call as one string.
		String out = runJob("j10");
		// 101 can settle and has no log; 102 has a failed log; 103 is settled; 104 has equal orgs
		assertTrue(out, out.contains("result: {nosettle=[101], settlefail=[102]}"));
		// A result keyed by bill type holds 101 and 102, the same two bills that the first split
		// lists.
		assertTrue(out, out.contains("result: {im_purinbill=[101, 102]}"));
		// a blank bill type gives null (nothing printed), any other type an empty set
		assertTrue(out, out.contains("\"\"]}\n> "));
		// The call echo is followed by a newline and a two-space indented result line, so this
		// match ties the empty set to the call whose argument is im_purinbill.
		assertTrue(out, out.contains("\"im_purinbill\"]}\n  result: []"));
		// 105 shows the other reason, a failed route match that names the supplier and demand org
		// names, here Org 1 and Org 3.
		assertTrue(out, out.contains("result: {104=单据上供应方和需求方相同或结算路径为空，无需进行组织间结算。, "
				+ "105=当前单据匹配结算路径失败，匹配失败的供需方结算组织信息：[供应方“Org 1”，需求方“Org 3”。]}"));
	}

	@Test
	public void disabledJudgementOrMissingMappingStopsSettling() {
		// The only judgement config has enable "0". Bill 101 has bizorg 1 and owner 2, so its orgs
		// differ and only the disabled config keeps it from settling.
		String data = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
				+ "\"bos_entityobject\":[{\"id\":\"im_purinbill\",\"number\":\"im_purinbill\",\"name\":\"采购入库单\"}],"
				+ "\"ism_interorgsettlecfg\":[{\"id\":11,\"number\":\"C1\",\"bill\":\"im_purinbill\",\"balanceorg\":\"bizorg\","
				+ "\"ownerorg\":\"billentry.owner\",\"priority\":1,\"enable\":\"0\"}],"
				+ "\"im_purinbill\":[{\"id\":101,\"billno\":\"P1\",\"bizorg\":1,\"billentry\":[{\"id\":1011,\"ownertype\":\"bos_org\",\"owner\":2}]}]}";
		// Every id collection passed to these services is wrapped as {"$set":[...]}.
		String out = run(data, "[{\"service\":\"SettleBillService\",\"method\":\"validateSettle\",\"args\":[{\"im_purinbill\":{\"$set\":[101]}}]},"
				+ "{\"service\":\"SettleBillService\",\"method\":\"checkCanSettleByIds\",\"args\":[\"im_purinbill\",{\"$set\":[101]}]}]");
		// With no enabled judgement, 101 lands in neither list rather than being reported as
		// failed.
		assertTrue(out, out.contains("result: {nosettle=[], settlefail=[]}"));
		// checkCanSettleByIds reports the mapping-config message instead, naming the bill type by
		// its entity name.
		assertTrue(out, out.contains("result: {101=请检查“采购入库单”的结算单据映射配置是否配置正确。}"));
		// Neither call may throw on the disabled config.
		assertFalse(out, out.contains("exception"));
	}

	@Test
	public void severalJudgementsTakeBillsInPriorityOrderByFilter() {
		// The filter is a JSON string inside a JSON string inside Java, hence the triple escaping.
		// It keeps only billno P1.
		String filter = "{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[\\\"P1\\\"]}]}}";
		String data = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\"},{\"id\":2,\"number\":\"O2\"}],"
				+ "\"bos_entityobject\":[{\"id\":\"im_purinbill\",\"number\":\"im_purinbill\"}],"
				+ "\"ism_interorgsettlecfg\":["
				+ "{\"id\":12,\"number\":\"C2\",\"bill\":\"im_purinbill\",\"balanceorg\":\"org\",\"ownerorg\":\"billentry.owner\",\"priority\":2,\"enable\":\"1\"},"
				+ "{\"id\":11,\"number\":\"C1\",\"bill\":\"im_purinbill\",\"balanceorg\":\"bizorg\",\"ownerorg\":\"billentry.owner\",\"priority\":1,\"enable\":\"1\","
				+ "\"billfilterstr_tag\":\"" + filter + "\"}],"
				+ "\"im_purinbill\":["
				+ "{\"id\":101,\"billno\":\"P1\",\"bizorg\":1,\"org\":2,\"billentry\":[{\"id\":1011,\"ownertype\":\"bos_org\",\"owner\":2}]},"
				+ "{\"id\":102,\"billno\":\"P2\",\"bizorg\":1,\"org\":2,\"billentry\":[{\"id\":1021,\"ownertype\":\"bos_org\",\"owner\":2}]},"
				+ "{\"id\":103,\"billno\":\"P3\",\"bizorg\":2,\"org\":1,\"billentry\":[{\"id\":1031,\"ownertype\":\"bos_org\",\"owner\":2}]}]}";
		// C1 has priority 1 but is listed second in the data, so the order of rows cannot be what
		// picks it.
		String out = run(data, "[{\"service\":\"SettleBillService\",\"method\":\"validateSettle\",\"args\":[{\"im_purinbill\":{\"$set\":[101,102,103]}}]}]");
		// P1 passes C1's filter (bizorg 1 / owner 2); P2 and P3 fall to C2 (org), where only P3 has two orgs
		assertTrue(out, out.contains("result: {nosettle=[101, 103], settlefail=[]}"));
	}

	/** A bill that needs no settling is told so even when no other bill of the call has match args. */
	@Test
	public void billWithEqualOrgsAloneIsReportedAsNotNeedingSettlement() {
		// Only bill 104 is asked for, so no other bill in the call supplies match args.
		String out = run(resource("jobs/j10/data.json"), "[{\"service\":\"SettleBillService\",\"method\":\"checkCanSettleByIds\","
				+ "\"args\":[\"im_purinbill\",{\"$set\":[104]}]}]");
		assertTrue(out, out.contains("result: {104=单据上供应方和需求方相同或结算路径为空，无需进行组织间结算。}"));
	}
}
