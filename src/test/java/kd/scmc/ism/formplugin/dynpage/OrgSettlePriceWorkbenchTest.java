/*
 * Tests the workbench query and pricing. Each test queries through QUERY or a job, then prints
 * entryentity, and rows splits the last printed result so single rows can be checked as text.
 * Priced rows carry a priceinfo JSON among their fields, so the assertions search both field=value
 * pairs and JSON keys in the same text. Data come from the j16 and j17 job resources, sometimes
 * edited with string replace before the run, so those edits depend on the exact spelling of the
 * resource JSON.
 */
package kd.scmc.ism.formplugin.dynpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/**
 * J16-J18: the org settle-price workbench (ism_orgsettleprice) lists the price details of settled bills,
 * re-prices selected rows by formula and takes manually entered prices.
 */
public class OrgSettlePriceWorkbenchTest extends JobTestSupport {

	/**
	 * Opening steps with the closing bracket left off; tests append their own steps and close the
	 * array. The steps select org 1, im_saloutbill and a short date range, then refresh.
	 */
	private static final String QUERY = "[{\"open\":\"ism_orgsettleprice\"},{\"set\":\"balanceorg_q\",\"value\":[1]},"
			+ "{\"set\":\"billtypebiz\",\"value\":\",im_saloutbill,\"},{\"set\":\"daterange_enddate\",\"value\":\"2024-03-10\"},"
			+ "{\"set\":\"daterange_startdate\",\"value\":\"2024-03-01\"},{\"operation\":\"dorefresh\"},";

	/** The printed rows of the last "print" step, one per line. */
	private static String[] rows(String out) {
		// Takes the text after the last "  result: [{", so a later print supersedes earlier ones.
		// Splitting at "}, {" gives one string per row, and the last string still ends with "}]"
		// and any output that follows.
		String last = out.substring(out.lastIndexOf("  result: [{") + "  result: [{".length());
		return last.split("\\}, \\{");
	}

	@Test
	public void queryListsSettledDetailsNewestDayFirst() {
		String out = runJob("j16");
		String[] rows = rows(out);
		// XSCK-003 is left out: its log is not "A" and its detail has no supply bill
		assertEquals(out, 3, rows.length);
		assertFalse(out, out.contains("XSCK-003"));
		// the later bill comes first, then the entries of XSCK-001
		assertTrue(rows[0], rows[0].startsWith("sourcenum=XSCK-002") && rows[0].contains("srcentryid=1021"));
		assertTrue(rows[1], rows[1].startsWith("sourcenum=XSCK-001") && rows[1].contains("srcentryid=1011"));
		assertTrue(rows[2], rows[2].startsWith("sourcenum=XSCK-001") && rows[2].contains("srcentryid=1012"));
		// fields from the detail, the settle log, the virtual (supply) bill and the source entry
		assertTrue(rows[0], rows[0].contains("supplybillid=202, supplierentryid=2021, demandbillid=302, demandentryid=3021"));
		assertTrue(rows[0], rows[0].contains("settlerelation=ism_settlerelations#601, settlepath=6011"));
		assertTrue(rows[0], rows[0].contains("settlepricesrc_old=5, pricerule_old=ism_interorgsettlerule#501, taxrate_old=bd_taxrate#1"));
		assertTrue(rows[0], rows[0].contains("istax=true, settleprice_old=8, settletaxprice_old=9.04, entryseq=1"));
		// a detail priced from cost is listed with no price source chosen
		assertTrue(rows[2], rows[2].contains("material=bd_material#2") && rows[2].contains("qty=4")
				&& rows[2].contains("settlepricesrc_old=4"));
	}

	@Test
	public void queryTipsOnMissingOrgBillTypeOrLongDateRange() {
		// Refreshes four times: first with no org, then with no bill type, then with a range 30
		// days apart, and finally with the start moved one day back to 31 days.
		String out = run("{\"bos_org\":[{\"id\":1,\"number\":\"A\"}]}", "[{\"open\":\"ism_orgsettleprice\"},{\"operation\":\"dorefresh\"},"
				+ "{\"set\":\"balanceorg_q\",\"value\":[1]},{\"operation\":\"dorefresh\"},"
				+ "{\"set\":\"billtypebiz\",\"value\":\",im_saloutbill,\"},{\"set\":\"daterange_enddate\",\"value\":\"2024-01-31\"},"
				+ "{\"set\":\"daterange_startdate\",\"value\":\"2024-01-01\"},{\"operation\":\"dorefresh\"},"
				+ "{\"set\":\"daterange_startdate\",\"value\":\"2023-12-31\"},{\"operation\":\"dorefresh\"}]");
		int supOrg = out.indexOf("tip: 请选择“供应方结算组织”。");
		int billType = out.indexOf("tip: 请选择“业务对象”。");
		// The org tip must come before the bill-type tip, and indexOf > 0 also proves that each
		// one appears.
		assertTrue(out, supOrg > 0 && billType > supOrg);
		// 30 days pass (nothing to list), 31 days are refused
		String[] refreshes = out.split("> \\{\"operation\":\"dorefresh\"\\}");
		// Splitting at each echoed refresh gives five parts: the text before the first refresh
		// plus one part per refresh. So refreshes[3] and refreshes[4] are the outputs of the third
		// and fourth refreshes.
		assertEquals(out, 5, refreshes.length);
		// Cuts the part at the next echoed step, so the check covers only the third refresh's own
		// output.
		String thirty = refreshes[3].split("\n> ")[0];
		assertTrue(thirty, thirty.contains("tip: 未查询到数据。") && !thirty.contains("日期范围"));
		assertTrue(refreshes[4], refreshes[4].contains("tip: 日期范围不允许超过31天，请调整日期范围。"));
		assertFalse(refreshes[4], refreshes[4].contains("未查询到数据"));
	}

	@Test
	public void batchPriceRepricesSelectedRowsByTheirRules() {
		String out = runJob("j17");
		// A batch price with no rows selected is refused with a tip.
		assertTrue(out, out.contains("tip: 请选择要执行的数据。"));
		// XSCK-002's demand entry is verified, so its row fails and the result form lists it
		assertTrue(out, out.contains("show form ism_settlevalidate caption=取价结果 params={totalCount=2, failCount=1, billFailList=[], "
				+ "entryFailList=[{\"rowNo\":\"CGRK-D02行1\",\"srcNo\":\"XSCK-002\",\"failCause\":\"“已核销基本数量”或“已核销数量”不为0，不允许取价\""));
		String[] rows = rows(out);
		// rows[0] gets no priceinfo, which matches the single failure the result form reports.
		assertFalse(rows[0], rows[0].contains("priceinfo"));
		// material 1: its own rule entry, cost price 12.5 with the rule's specified 13% tax rate; qty 10
		assertTrue(rows[1], rows[1].contains("settleprice=12.5, settletaxprice=12.5, settlepricesrc=4, pricerule=ism_interorgsettlerule#501, "
				+ "result=S, pricemode=0"));
		assertTrue(rows[1], rows[1].contains("\"priceRuleEntryId\":5011") && rows[1].contains("taxrate=bd_taxrate#1"));
		// 110.62 and 14.38 come from qty 10 at 12.5 with tax included at 13%: 125 / 1.13 = 110.62,
		// and 125 − 110.62 = 14.38.
		assertTrue(rows[1], rows[1].contains("\"amount\":110.62,\"taxrate\":13") && rows[1].contains("\"taxamount\":14.38")
				&& rows[1].contains("\"supinfo\":[\"im_saloutbill\",201,2011]"));
		assertTrue(rows[1], rows[1].contains("\"deminfo\":[\"im_purinbill\",301,3011]"));
		// material 2: the general entry, no cost record, so the plug-in price 5; qty 4
		assertTrue(rows[2], rows[2].contains("settleprice=5, settletaxprice=5, settlepricesrc=5, pricerule=ism_interorgsettlerule#501, "
				+ "result=S, pricemode=0"));
		// 20.00 is qty 4 at the plug-in price 5.
		assertTrue(rows[2], rows[2].contains("\"priceRuleEntryId\":5012") && rows[2].contains("\"amount\":20.00"));
	}

	@Test
	public void correspondOrderSourcePricesFromTheMainBillEntry() {
		// both rule entries price from the corresponding order; material 1's virtual entries name a missing order entry
		String data = resource("jobs/j17/data.json").replace("\"settlesource\":\",4,\"", "\"settlesource\":\",2,\"")
				.replace("\"settlesource\":\",4,5,\"", "\"settlesource\":\",2,\"")
				.replace("\"qty\":4,\"price\":0,\"priceandtax\":0", "\"qty\":4,\"price\":30,\"priceandtax\":33.9")
				.replace("\"mainbillentryid\":1011,\"srcbillentity\"", "\"mainbillentryid\":1019,\"srcbillentity\"")
				.replace("{\"targetobjcol\":\"billentry\",\"sourcebillcol\":\"billentry\"}",
						"{\"targetobjcol\":\"billentry\",\"sourcebillcol\":\"billentry\"},{\"targetobjcol\":\"number\",\"sourcebillcol\":\"billno\"}");
		String[] rows = rows(run(data, resource("jobs/j17/steps.json")));
		// Material 1 fails because its order entry 1019 does not exist, while material 2 takes 30
		// and 33.9 from its order entry.
		assertTrue(rows[1], rows[1].contains("result=F") && rows[1].contains("\"failReason\":\"对应订单 【失败】:来源订单分录不存在。\""));
		assertTrue(rows[2], rows[2].contains("settleprice=30, settletaxprice=33.9, settlepricesrc=2, pricerule=ism_interorgsettlerule#501, result=S"));
	}

	@Test
	public void manualTaxPriceDerivesPriceFromTheBillTaxRate() {
		// j18's steps run on j16's data.
		String out = run(resource("jobs/j16/data.json"), resource("jobs/j18/steps.json"));
		assertTrue(out, out.contains("success: 手工取价完成"));
		String[] rows = rows(out);
		// Tax price 11.3 at the bill's 13% rate gives price 10. An amount of 100.00 at price 10
		// means qty 10, with tax 13.00 and a total of 113.00.
		assertTrue(rows[1], rows[1].contains("settleprice=10, settletaxprice=11.3, settlepricesrc=manual, result=S, pricemode=1"));
		assertTrue(rows[1], rows[1].contains("taxrate=bd_taxrate#1"));
		assertTrue(rows[1], rows[1].contains("\"amount\":100.00") && rows[1].contains("\"taxamount\":13.00")
				&& rows[1].contains("\"amountandtax\":113.00"));
		// other rows are not priced
		assertFalse(rows[0], rows[0].contains("priceinfo"));
		assertFalse(rows[2], rows[2].contains("priceinfo"));
	}

	@Test
	public void missingVirtualBillLeavesTheOtherRowsValuesInPlace() {
		// QUERY.substring(1) drops its opening bracket so the delete can come first in the same
		// array. Deleting supply bill 202 leaves XSCK-002's row without its virtual-bill fields,
		// and then row 2 gets tax price 22.6.
		String steps = "[{\"operation\":\"delete\",\"entity\":\"im_saloutbill\",\"pks\":[202]}," + QUERY.substring(1)
				+ "{\"set\":\"settletaxprice\",\"value\":22.6,\"entry\":\"entryentity\",\"row\":2},{\"print\":\"entryentity\"}]";
		String[] rows = rows(run(resource("jobs/j16/data.json"), steps));
		assertTrue(rows[0], rows[0].startsWith("sourcenum=XSCK-002") && !rows[0].contains("istax=true"));
		// Rows 1 and 2 still carry their currency, istax and an entryseq equal to their index, so
		// the missing bill empties only its own row.
		for (int i = 1; i < 3; i++) {
			assertTrue(rows[i], rows[i].contains("settlecurrency=bd_currency#1") && rows[i].contains("istax=true")
					&& rows[i].contains("entryseq=" + i));
		}
		// 22.6 at 13% gives price 20.
		assertTrue(rows[2], rows[2].contains("settleprice=20, settletaxprice=22.6, settlepricesrc=manual"));
	}

	@Test
	public void pricingFailuresAreRethrownAsOneMessage() {
		// without the purchase-in mapping the settle bill models cannot be built
		String steps = QUERY + "{\"operation\":\"delete\",\"entity\":\"sbs_billfieldmapping\",\"pks\":[12]},"
				+ "{\"set\":\"settletaxprice\",\"value\":11.3,\"entry\":\"entryentity\",\"row\":1},"
				+ "{\"select\":[1],\"entry\":\"entryentity\"},{\"operation\":\"batchprice\"}]";
		String out = run(resource("jobs/j16/data.json"), steps);
		assertTrue(out, out.contains("exception: kd.bos.exception.KDBizException: 手工取价失败。"));
		assertTrue(out, out.contains("exception: kd.bos.exception.KDBizException: 取价失败。"));
	}
}
