/*
 * Exercises the settle price log page, both opened on its own and opened from a workbench row.
 * Each case runs a list of page steps through JobTestSupport and then cuts the printed output down
 * to the part that follows a chosen step. The assertions look only at that part. This keeps the
 * tips shown before a row click, or the lines printed before the form opens, from satisfying a
 * check meant for later output.
 */
package kd.scmc.ism.formplugin.dynpage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J24: the settle price log page, queried on its own or opened from a workbench row. */
public class SettlePriceLogPageTest extends JobTestSupport {

	/** Bill type and number are required; a row priced by a sale policy shows the quote log of the sale org. */
	@Test
	public void queryNeedsTypeAndNumberAndShowsQuoteLog() {
		// Job j24 runs the empty query first, then the row clicks, so the two required-field tips
		// appear before any row output.
		String out = runJob("j24");
		assertTrue(out, out.contains("tip: 请选择“取价单据名称”。"));
		assertTrue(out, out.contains("tip: 请输入“取价单据编号”。"));
		// Cutting at the first rowclick step leaves only what the row clicks printed, so a log
		// text printed earlier cannot satisfy the checks.
		String rows = out.substring(out.indexOf("{\"rowclick\""));
		assertTrue(rows, rows.contains("markdown logdetails: ### 销售报价"));
		// the second row (purchase policy) has no quote log of the purchase org for its demand row
		assertFalse(rows, rows.contains("其他组织的日志"));
		// the log row shows the tax rate record of its price detail
		assertTrue(rows, rows.contains("costamount=0, taxrate=bd_taxrate#1}"));
	}

	/** From the workbench, "querylog" opens the log page with the selected row, and its quote log shows. */
	@Test
	public void workbenchRowOpensLogPage() {
		// The one quote log belongs to org 1, and its logkey joins supplybillid and
		// supplierentryid with two underscores: 501 and 5011 give "501__5011". Row 0 below is
		// filled with exactly those ids so that its row click finds this log.
		String data = "{\"bos_org\":[{\"id\":1,\"number\":\"A\"},{\"id\":2,\"number\":\"B\"}],"
				+ "\"bos_entityobject\":[{\"id\":\"im_saloutbill\",\"number\":\"im_saloutbill\"},{\"id\":\"im_purinbill\",\"number\":\"im_purinbill\"}],"
				+ "\"im_saloutbill\":[{\"id\":501,\"billno\":\"XSCK-01\",\"saleorg\":1}],"
				+ "\"sbs_billfieldmapping\":[{\"id\":41,\"targetobj\":\"ism_billmapcfg\",\"sourcebill\":\"im_saloutbill\","
				+ "\"bizapp\":\"057C+RJ/1S7U\",\"isenable\":true,\"colsmap\":[{\"targetobjcol\":\"saleorg\",\"sourcebillcol\":\"saleorg\"}]}],"
				+ "\"plat_quotelog\":[{\"id\":91,\"quoteorg\":1,\"logkey\":\"501__5011\",\"logjson_tag\":\"### 销售报价\"}]}";
		// Row 0 gets the bill type, ids, number and a price info JSON string; row 1 gets only a
		// number. Only row 0 is selected before querylog, and the row click then acts on row 0 of
		// the opened page.
		String steps = "[{\"open\":\"ism_orgsettleprice\"},"
				+ "{\"set\":\"supplytype\",\"value\":\"im_saloutbill\",\"row\":0,\"entry\":\"entryentity\"},"
				+ "{\"set\":\"supplybillid\",\"value\":501,\"row\":0,\"entry\":\"entryentity\"},"
				+ "{\"set\":\"supplierentryid\",\"value\":5011,\"row\":0,\"entry\":\"entryentity\"},"
				+ "{\"set\":\"supplynum\",\"value\":\"XSCK-01\",\"row\":0,\"entry\":\"entryentity\"},"
				+ "{\"set\":\"priceinfo_tag\",\"value\":\"{\\\"priceDetailId\\\":701,\\\"settleSource\\\":\\\"0\\\","
				+ "\\\"settlePrice\\\":10,\\\"result\\\":true}\",\"row\":0,\"entry\":\"entryentity\"},"
				+ "{\"set\":\"supplynum\",\"value\":\"XSCK-02\",\"row\":1,\"entry\":\"entryentity\"},"
				+ "{\"select\":[0],\"entry\":\"entryentity\"},{\"operation\":\"querylog\"},"
				+ "{\"rowclick\":\"entryentity\",\"row\":0}]";
		String out = run(data, steps);
		// Only the single line that opens ism_orgpricelog is kept, so the checks see the
		// parameters handed to the page and nothing printed after it.
		String shown = out.substring(out.indexOf("show form ism_orgpricelog"));
		shown = shown.substring(0, shown.indexOf('\n'));
		assertTrue(shown, shown.contains("fromLink=true") && shown.contains("\"supplynum\":\"XSCK-01\""));
		// Row 1 was not selected, so its number must not travel to the log page.
		assertFalse(shown, shown.contains("XSCK-02"));
		String click = out.substring(out.indexOf("{\"rowclick\""));
		assertTrue(click, click.contains("markdown logdetails: ### 销售报价"));
	}
}
