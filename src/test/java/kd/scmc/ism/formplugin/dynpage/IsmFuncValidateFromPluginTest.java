/*
 * Checks the ism_funcvalidate pre-matching page. Job j13 runs each matching action over ticked
 * bills, and the printed result grids and tips are searched for in the output. A bill that passes
 * judging gets no per-bill message, which is why P1 must not appear with the message prefix.
 */
package kd.scmc.ism.formplugin.dynpage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J13: the pre-matching test page runs judge, direction, relation and parameter matching for the ticked bills. */
public class IsmFuncValidateFromPluginTest extends JobTestSupport {

	@Test
	public void preMatchFillsResultGrids() {
		String out = runJob("j13");
		assertTrue(out, out.contains("单据P2：单据上供应方和需求方相同或结算路径为空，无需进行组织间结算。"));
		assertTrue(out, out.contains("单据NOPE：数据不存在，请检查单据对象和单据编号。"));
		assertFalse(out, out.contains("单据P1："));
		// Grid cells print base data as entity#pk, so these strings pin both the matched record
		// and its entity.
		assertTrue(out, out.contains("result: [{judgebillno=P1, interorgsettleconfig=ism_interorgsettlecfg#11}, "
				+ "{judgebillno=P2, interorgsettleconfig=ism_interorgsettlecfg#11}]"));
		assertTrue(out, out.contains("result: [{bizdirectbillno=P1, bizdirect=ism_bizdirectjudge#21}, "
				+ "{bizdirectbillno=P2, bizdirect=ism_bizdirectjudge#21}]"));
		assertTrue(out, out.contains("result: [{matchrelationbillno=P1, matchrelationentryid=1011, "
				+ "matchrelationmaterial=bd_material#61, matchedrelation=ism_settlerelations#31, matchrelationseq=1}]"));
		assertTrue(out, out.contains("result: [{spbillno=P1, sprelation=ism_settlerelations#31, spentrysize=1, "
				+ "spsuporg=bos_org#1, spdemandorg=bos_org#2"));
		// only the supplier-side parameter matches (its demand is empty)
		assertTrue(out, out.contains("stpesupplier=bos_org#1, sptedemand=bos_org#2, settleparam=ism_settleparam#71}]"));
		// The enableprofit field prints false after the job's steps.
		assertTrue(out, out.contains("{\"print\":\"enableprofit\"}\n  result: false"));
	}

	@Test
	public void nothingTickedOrEmptyBillNoOnlyShowsTip() {
		String data = "{\"bos_billmainentity\":[{\"id\":\"im_purinbill\",\"number\":\"im_purinbill\",\"name\":\"采购入库单\"}]}";
		// Only P1 is filled in. btnsource runs before any row is ticked. Then indexes 0 to 2 are
		// ticked while index 2 has an empty bill number, so the tip names rows 2 and 3 counted
		// from 1.
		String out = run(data, "[{\"open\":\"ism_funcvalidate\"},{\"set\":\"billtype\",\"value\":\"im_purinbill\"},"
				+ "{\"set\":\"billno\",\"value\":\"P1\",\"row\":0,\"entry\":\"billlist\"},"
				+ "{\"click\":\"btnsource\"},"
				+ "{\"set\":\"billno\",\"value\":\"\",\"row\":2,\"entry\":\"billlist\"},"
				+ "{\"select\":[0,1,2],\"entry\":\"billlist\"},"
				+ "{\"click\":\"judgesettle\"}]");
		assertTrue(out, out.contains("tip: 请选择要执行的数据。"));
		assertTrue(out, out.contains("tip: 请填写“结算检查”第2,3行“单据编号”。"));
		assertFalse(out, out.contains("exception"));
	}
}
