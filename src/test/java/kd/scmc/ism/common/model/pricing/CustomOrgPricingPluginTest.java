/*
 * Checks entries of inter-org price rules with settle source 5, priced by the custom plug-in each
 * entry names. The j37 job prices bill 101's entries through the "fixprice" extension and a class
 * loaded by name. A rerun with one entry switched to "readback" shows what the plug-in is handed.
 * Pricing bill 102 shows that a blank or unknown plug-in fails only its own entries.
 */
package kd.scmc.ism.common.model.pricing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/**
 * J37: price rule entries with settle source "5" are priced by the custom plug-in they name: the
 * extension registered for the key "fixprice", or an AbstractPricePricing class loaded by name.
 */
public class CustomOrgPricingPluginTest extends JobTestSupport {

	/**
	 * One service step calling doBillPricing for purchase-in bill 102.
	 */
	private static final String PRICE_102 = "[{\"service\":\"SettlePriceRuleService\",\"method\":\"doBillPricing\","
			+ "\"args\":[\"im_purinbill\",[102]]}]";

	@Test
	public void extensionAndClassPluginsPriceTheirEntries() {
		String out = runJob("j37");
		assertTrue(out, out.contains("1011={exratedate=null, settletaxprice=5, taxrate=0, taxrateid=0, settleprice=5,"));
		assertTrue(out, out.contains("1012={exratedate=null, settletaxprice=1, taxrate=0, taxrateid=0, settleprice=1,"));
		assertTrue(out, out.contains("priceruleentry=212, price=1, settlecurrency=1, priceandtax=1, pricerule=21, settlepricesrc=5}"));
		// Both entries succeed, so their simple info texts are empty.
		assertTrue(out, out.contains("success=true, simpleInfo={1011=, 1012=}"));
	}

	/** The test plug-in registered for scene SCMC_ISM_ORG_PRICING_EXPAND under "readback" reads the entries it is handed. */
	@Test
	public void extensionPluginReadsTheEntriesHandedToIt() {
		run(resource("jobs/j37/data.json"), "[]");
		DynamicObject rule = Store.load("ism_interorgsettlerule", 21L);
		// The first entry of rule 21 is switched to the test extension before the j37 steps are
		// rerun on the stored data.
		rule.getDynamicObjectCollection("entryentity").get(0).set("custompriceplugin", "readback");
		Store.save(rule);
		String out = run(null, resource("jobs/j37/steps.json"));
		assertTrue(out, out.contains("read org 101 1011 rule 211 supplier 1011 demand null"));
	}

	@Test
	public void blankOrUnknownPluginFailsItsEntries() {
		runJob("j37");
		String out = run(null, PRICE_102);
		// The failures come back as a result with success=false, not as an exception.
		assertTrue(out, out.contains("detailBody={}, failReason=, success=false"));
		assertTrue(out, out.contains("【失败】:未配置自定义插件。, 1022="));
		assertTrue(out, out.contains("【失败】:自定义插件实例化错误："));
		assertTrue(out, out.contains("kd.scmc.ism.NoSuchPricing"));
		assertFalse(out, out.contains("exception:"));
	}
}
