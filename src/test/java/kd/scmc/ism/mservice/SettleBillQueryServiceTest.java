/*
 * Checks the query methods of SettleBillService. Job j11 looks up the settle bills of source
 * bills, optionally limited to source entries, and the relations matching two orgs. The second
 * case builds three relations and calls getMatchedSettleRelation with different condition maps.
 * Each result is checked in the printed output right after the echo of its own arguments.
 */
package kd.scmc.ism.mservice;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J11: SettleBillService finds the settle bills generated from a source bill and the relations matching two orgs. */
public class SettleBillQueryServiceTest extends JobTestSupport {

	@Test
	public void querySettleBillsAndRelations() {
		// Bill 101 maps each settle bill entity to the ids generated for it; 102's failed log adds
		// nothing.
		String out = runJob("j11");
		// only the success log of 101 counts; 102 has a failed log
		assertTrue(out, out.contains("result: {101={im_saloutbill=[201], im_purinbill=[202]}}"));
		assertTrue(out, out.contains("result: {im_saloutbill=[201], im_purinbill=[202]}"));
		assertTrue(out, out.contains("result: [{bill=im_saloutbill#201, relationtype=supplier, billtype=im_saloutbill, "
				+ "billno=VS1, billid=201}, {bill=im_purinbill#202, relationtype=demand, billtype=im_purinbill, billno=VP1, billid=202}]"));
		// limited to source entry 1011: only the bill whose entry came from it
		assertTrue(out, out.contains("{\"$set\":[1011]}]}\n  result: [{bill=im_saloutbill#201, relationtype=supplier, "
				+ "billtype=im_saloutbill, billno=VS1, billid=201}]\n"));
		// R2's material condition excludes it, R3 has none, R4 has another owner
		assertTrue(out, out.contains("result: [33, 31]"));
		// Source bill 777 has no log, so the result is an empty map.
		assertTrue(out, out.contains("[[777],\"im_purinbill\"]}\n  result: {}"));
	}

	@Test
	public void matchedRelationConditionsAndDisabledRelations() {
		// R1 (org 1 to 2) holds a material condition and a customer condition, R2 points to org 3,
		// and R3 points to org 2 but is disabled.
		String data = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\"},{\"id\":2,\"number\":\"O2\"},{\"id\":3,\"number\":\"O3\"}],"
				+ "\"ism_settlerelations\":["
				+ "{\"id\":31,\"number\":\"R1\",\"settleorg\":1,\"owner\":2,\"enable\":\"1\",\"matchconditions\":["
				+ "{\"id\":311,\"conditiondimkey\":\"material\",\"conditionvaluestr_tag\":\"[1000000000001]\"},"
				+ "{\"id\":312,\"conditiondimkey\":\"customer\",\"conditionvaluestr_tag\":\"[1000000000009]\"}]},"
				+ "{\"id\":32,\"number\":\"R2\",\"settleorg\":1,\"owner\":3,\"enable\":\"1\"},"
				+ "{\"id\":33,\"number\":\"R3\",\"settleorg\":1,\"owner\":2,\"enable\":\"0\"}]}";
		// The three calls pass only a material, then a material plus a non-matching customer, and
		// finally a null demand org with an empty map.
		String steps = "[{\"service\":\"SettleBillService\",\"method\":\"getMatchedSettleRelation\",\"args\":[1,2,{\"material\":1000000000001}]},"
				+ "{\"service\":\"SettleBillService\",\"method\":\"getMatchedSettleRelation\",\"args\":[1,2,{\"material\":1000000000001,\"customer\":1000000000008}]},"
				+ "{\"service\":\"SettleBillService\",\"method\":\"getMatchedSettleRelation\",\"args\":[1,null,{}]}]";
		String out = run(data, steps);
		// a key absent from the conditions never excludes; one failing row excludes the whole relation
		assertTrue(out, out.contains("1000000000001}]}\n  result: [31]\n"));
		// Customer 1000000000008 differs from R1's 1000000000009, so that row fails and R1 drops
		// out.
		assertTrue(out, out.contains("1000000000008}]}\n  result: []\n"));
		// no demand org: every enabled relation of the supplier
		assertTrue(out, out.contains("{}]}\n  result: [32, 31]\n") || out.contains("{}]}\n  result: [31, 32]\n"));
	}
}
