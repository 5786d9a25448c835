/*
 * Checks profit price rule entries with settle source 5 that are priced by the extension named in
 * the entry's customplugin field. Job j38 prices two sales-out bills through the "fixprice"
 * sample. Rerunning genPriceTable on purchase-in bill 1001 after changing the key of rule 51's
 * first entry shows the failure reason of each case. The "readback" run shows what the extension
 * is handed.
 */
package kd.scmc.ism.common.model.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/**
 * J38: profit price rule entries with settle source "5" are priced by the extension plug-in named in
 * "customplugin"; the sample for "fixprice" prices sales-out entries at 10.
 */
public class CustomProfitPricingPluginTest extends JobTestSupport {

	/**
	 * One step calling genPriceTable for purchase-in bill 1001 only.
	 */
	private static final String PRICE_PURIN = "[{\"service\":\"ProfitCenterGetPriceService\",\"method\":\"genPriceTable\","
			+ "\"args\":[\"im_purinbill\",{\"$set\":[1001]}]}]";

	@Test
	public void samplePluginPricesSalesOutEntries() {
		String out = runJob("j38");
		// The result maps each priced bill id to the ids of its priced entries: three entries
		// across bills 2001 and 2002.
		assertTrue(out, out.contains("result: {2001=[20011, 20012], 2002=[20021]}"));
		List<DynamicObject> details = Store.find("ism_settlepricedetail", new QFilter("srcid", "in", new Long[] { 2001L, 2002L }));
		assertEquals(3, details.size());
		for (DynamicObject detail : details) {
			assertEquals(0, detail.getBigDecimal("settleprice").compareTo(java.math.BigDecimal.TEN));
			assertEquals("5", detail.getString("settlepricesrc"));
		}
	}

	@Test
	public void otherBillTypesAndMissingPluginsFail() {
		runJob("j38");
		// The sample plug-in prices sales-out bills only, so a purchase-in entry fails with the
		// unsupported bill type reason.
		run(null, PRICE_PURIN);
		assertEquals("不支持的单据类型：im_purinbill", failReason(10011L));

		// failReason expects a single row after each rerun without clearing the store, so a rerun
		// is expected to replace the row of entry 10011 rather than add one.
		setCustomPlugin("nosuchkey");
		run(null, PRICE_PURIN);
		assertTrue(failReason(10011L), failReason(10011L).startsWith("自定义取价来源为nosuchkey，没有对应取价插件。"));

		// A key of only a space is treated like no plug-in configured, not as an unknown key.
		setCustomPlugin(" ");
		run(null, PRICE_PURIN);
		assertEquals("利润中心取价规则PR1未配置自定义取价方式。", failReason(10011L));
	}

	/** The test plug-in registered for scene SCMC_ISM_PROFIT_PRICING_EXPAND under "readback" reads the entries it is handed. */
	@Test
	public void extensionPluginReadsTheEntriesHandedToIt() {
		run(resource("jobs/j38/data.json"), "[]");
		setCustomPlugin("readback");
		String out = run(null, resource("jobs/j38/steps.json"));
		assertTrue(out, out.contains("read profit 2001 20011 11>12"));
	}

	private static void setCustomPlugin(String key) {
		// Changes the plug-in key of rule 51's first entry and saves it, so the next run without
		// data picks it up.
		DynamicObject rule = Store.load("pca_profitsettlerule", 51L);
		rule.getDynamicObjectCollection("entryentity").get(0).set("customplugin", key);
		Store.save(rule);
	}

	private static String failReason(long srcEntryId) {
		List<DynamicObject> details = Store.find("ism_settlepricedetail", new QFilter("srcentryid", "=", srcEntryId));
		assertEquals(1, details.size());
		return details.get(0).getString("failreason");
	}
}
