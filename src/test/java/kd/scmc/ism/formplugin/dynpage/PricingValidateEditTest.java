/*
 * Drives the pricing check page and asserts on the text it prints. One case replays job j15 and
 * checks the priced result row and source log of each material. The other feeds its own data and
 * steps, starting from OPEN, to show that rows naming a missing bill are reported and yield no
 * result.
 */
package kd.scmc.ism.formplugin.dynpage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J15: the pricing check page re-prices the settle bills of a settled source bill. */
public class PricingValidateEditTest extends JobTestSupport {

	/** The steps of j15 up to the click, for other data. */
	private static final String OPEN = "[{\"open\":\"ism_funcvalidate\"},{\"set\":\"billtype\",\"value\":\"im_saloutbill\"},";

	@Test
	public void pricesEachEntryByItsRuleEntryAndSourceLevel() {
		// runJob returns all captured output as one string, and every check below only searches it
		// with contains, so the order of the printed rows is never checked.
		String out = runJob("j15");
		// one result row per settle bill of the pair, supply side first
		assertTrue(out, out.contains("pricingbillid=201, pricingbllno=XSCK-S01, pricingbillentity=im_saloutbill"));
		assertTrue(out, out.contains("pricingbillid=301, pricingbllno=CGRK-D01, pricingbillentity=im_purinbill"));
		// Both settle bills report the same rule entry, ism_interorgsettlerule#501, so the two
		// materials differ only in which entry of that rule prices them.
		assertTrue(out, out.contains("pricingpricerule=ism_interorgsettlerule#501"));
		// material 1: the material-specific entry (higher priority) prices from the cost record
		assertTrue(out, out.contains("pricingentryid=3011, pricingseq=1, pricingmaterial=bd_material#1, pricingcurrency=bd_currency#1, "
				+ "pricingunit=bd_measureunits#1, pricingprice=12.5, pricingtaxprice=12.5"));
		assertTrue(out, out.contains("价格来源： 被采购组织成本 【成功】。"));
		// material 2: no cost record, so the general entry falls through to its next source (the plug-in)
		assertTrue(out, out.contains("pricingentryid=3012, pricingseq=2, pricingmaterial=bd_material#2, pricingcurrency=bd_currency#1, "
				+ "pricingprice=5, pricingtaxprice=5"));
		assertTrue(out, out.contains("价格来源： 被采购组织成本 【失败】:核算取价返回结果为空。 自定义插件 【成功】。"));
		// The tax rate has its own source list and fails because no plug-in is configured, yet the
		// run still ends in success, as the next check shows.
		assertTrue(out, out.contains("税率来源： 自定义插件 【失败】:未配置自定义插件。"));
		assertTrue(out, out.contains("success: 执行成功。"));
	}

	@Test
	public void reportsRowsWhoseBillDoesNotExist() {
		// The data only registers the bill type, so any bill number misses. Pricing is clicked
		// twice, first with row 0 selected and then with rows 0 and 1, so the second message
		// covers both rows.
		String out = run("{\"bos_billmainentity\":[{\"id\":\"im_saloutbill\",\"number\":\"im_saloutbill\"}]}", OPEN + "{\"set\":\"billno\",\"value\":\"NOPE\",\"entry\":\"billlist\",\"row\":0},"
				+ "{\"select\":[0],\"entry\":\"billlist\"},{\"click\":\"pricing\"},"
				+ "{\"set\":\"billno\",\"value\":\"NOPE2\",\"entry\":\"billlist\",\"row\":1},"
				+ "{\"select\":[0,1],\"entry\":\"billlist\"},{\"click\":\"pricing\"},{\"print\":\"pricingentity\"}]");
		assertTrue(out, out.contains("error: “结算检查”第1行数据不存在，请检查单据对象、单据编号。"));
		// With two missing rows, the message puts one line per row, the second indented by four
		// spaces under the first.
		assertTrue(out, out.contains("“结算检查”第1行数据不存在，请检查单据对象、单据编号。\n    “结算检查”第2行数据不存在"));
		// No row exists, so the printed pricing entity holds no result rows.
		assertTrue(out, out.contains("result: []"));
	}
}
