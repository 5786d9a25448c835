/*
 * Checks generateOutBill, which pushes one outbound bill from a settled bill through a named
 * convert rule. Job j12 makes one successful call and three refused ones: no log, a log without a
 * created entry, and an unknown rule. The single im_saloutbill in the store is then checked for
 * bill number, status, entries, currency and exchange rate. The second case edits j12's orgs so
 * that only a parent org keeps books.
 */
package kd.scmc.ism.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J12: SettleBillService pushes an outbound bill from a settled bill through a convert rule. */
public class SettleBillOutBillServiceTest extends JobTestSupport {

	@Test
	public void generateOutBillThroughConvertRule() {
		String out = runJob("j12");
		// Each call's echoed arguments are followed by its result on the next line, so matching
		// the two together ties a result to its bill.
		assertTrue(out, out.contains("[101,\"pur_to_salout\"]}\n  result: {success=true}"));
		// no successful log, a successful log without a created entry, an unknown rule
		assertTrue(out, out.contains("[102,\"pur_to_salout\"]}\n  result: {message=未查询到结算日志，无法生成单独的对外单据。, success=false}"));
		assertTrue(out, out.contains("[103,\"pur_to_salout\"]}\n  result: {message=未查询到结算日志，无法生成单独的对外单据。, success=false}"));
		assertTrue(out, out.contains("result: {message=没有查询到转换规则，无法生成单独的对外单据。, success=false}"));

		// Only one call succeeds, so exactly one sale-out exists.
		List<DynamicObject> outBills = Store.list("im_saloutbill");
		assertEquals(1, outBills.size());
		DynamicObject outBill = outBills.get(0);
		assertTrue(outBill.getString("billno"), outBill.getString("billno").startsWith("*XSCK"));
		assertEquals("C", outBill.getString("billstatus"));
		assertEquals(2, outBill.getDynamicObjectCollection("billentry").size());
		// settle currency USD, org 1 keeps its books in CNY at 7.1
		assertEquals(0, new BigDecimal("7.1").compareTo(outBill.getBigDecimal("exchangerate")));
		assertEquals(1L, outBill.getDynamicObject("currency").getLong("id"));
	}

	/** The books of the org itself only: org 1, keeping none, does not take those of its parent org 2. */
	@Test
	public void orgWithoutBooksDoesNotTakeItsParents() {
		JSONObject data = SettleBillGenerateTest.data("j12");
		// Org 1 stops keeping books and gets org 2 as its parent, and the only accounting system
		// moves to org 2.
		data.getJSONArray("bos_org").getJSONObject(0).fluentPut("fisaccounting", false).put("parent", 2);
		data.getJSONArray("bd_accountingsys").getJSONObject(0).put("org", 2);
		run(data.toJSONString(), "[{\"service\":\"SettleBillService\",\"method\":\"generateOutBill\",\"args\":[101,\"pur_to_salout\"]}]");
		// The exchange rate stays zero because the parent's books are not used.
		assertEquals(0, BigDecimal.ZERO.compareTo(Store.list("im_saloutbill").get(0).getBigDecimal("exchangerate")));
	}
}
