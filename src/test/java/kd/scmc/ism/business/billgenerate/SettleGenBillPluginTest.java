/*
 * Checks the two preset generate plug-ins that fill the invoice business type and each entry's tax
 * payer type on purchase-in bills generated by settlement. Each test then finds the generated bill
 * through its entries' source bill id. One test runs job j36 as is. One loads the data, edits the
 * source bills in the store, then runs only the SETTLE step. The last reads the lines the
 * extension test plug-in prints for the match, save, generate and delete scenes.
 */
package kd.scmc.ism.business.billgenerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/**
 * J36: the generate rule of the demand-side purchase-in bill lists the preset plug-ins
 * InvoiceBizTypeGenPlugin and TaxPayerTypeGenPlugin, which fill the generated bill after mapping.
 */
public class SettleGenBillPluginTest extends JobTestSupport {

	/**
	 * The invoice business type id expected on a generated bill whose supplier gives no other
	 * value.
	 */
	private static final long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

	/**
	 * One service step calling batchGenerateSettleBill for purchase-in bills 1001 and 1002.
	 */
	private static final String SETTLE = "[{\"service\":\"SettleBillService\",\"method\":\"batchGenerateSettleBill\","
			+ "\"args\":[[1001,1002],\"im_purinbill\"]}]";

	@Test
	public void pluginsFillInvoiceBizTypeAndTaxPayerType() {
		String out = runJob("j36");
		assertTrue(out, out.contains("result: {messages={}, success=true}"));
		DynamicObject fromSupplier = generatedFrom(1001L);
		assertEquals(71L, fromSupplier.getDynamicObject("invoicebiztype").getPkValue());
		// Bill 1001 has a supplier mapped to type 71; the tax payer type 95 is filled from the
		// same run.
		assertEquals(95L, taxPayerType(fromSupplier, 0));
		DynamicObject noSupplier = generatedFrom(1002L);
		assertEquals(DEFAULT_INVOICE_BIZ, noSupplier.getDynamicObject("invoicebiztype").getPkValue());
		assertEquals(95L, taxPayerType(noSupplier, 0));
		// Bill 1002 has two entries and the plug-in fills both, so row 1 is checked as well as row
		// 0.
		assertEquals(95L, taxPayerType(noSupplier, 1));
	}

	@Test
	public void filledValuesStayAndUnmappedSuppliersGetTheDefault() {
		// An empty step list only loads the data, so the store can be edited before anything is
		// generated.
		run(readData(), "[]");
		DynamicObject filled = Store.load("im_purinbill", 1001L);
		// Values already on the source bill (type 72, tax payer type 96) must reach the generated
		// bill unchanged, not be overwritten by the plug-ins.
		filled.set("invoicebiztype", Store.load("bd_invoicebiztype", 72L));
		filled.getDynamicObjectCollection("billentry").get(0).set("taxpayertype", Store.load("bd_taxpayertype", 96L));
		Store.save(filled);
		DynamicObject noCategory = Store.load("im_purinbill", 1002L);
		// Supplier 92 is set on bill 1002, which then gets the default invoice business type.
		noCategory.set("supplier", Store.load("bd_supplier", 92L));
		Store.save(noCategory);

		// A null data argument runs the step on the store as edited above instead of reloading the
		// file.
		String out = run(null, SETTLE);
		assertTrue(out, out.contains("success=true"));
		DynamicObject fromFilled = generatedFrom(1001L);
		assertEquals(72L, fromFilled.getDynamicObject("invoicebiztype").getPkValue());
		assertEquals(96L, taxPayerType(fromFilled, 0));
		assertEquals(DEFAULT_INVOICE_BIZ, generatedFrom(1002L).getDynamicObject("invoicebiztype").getPkValue());
	}

	/** The test plug-in of scenes SCMC_ISM_SETTLE_EXPAND and SCMC_ISM_GENERATE_RULE reads what it is handed. */
	@Test
	public void extensionPluginReadsWhatItIsHanded() {
		// The outputs of the j36 job and of the delete step are joined so all four printed lines
		// can be searched at once.
		String out = runJob("j36") + run(null, "[{\"service\":\"SettleBillService\",\"method\":\"batchDeleteSettleBill\","
				+ "\"args\":[[1001],\"im_purinbill\"]}]");
		assertTrue(out, out.contains("read match im_purinbill 1001 [10011] relation 21"));
		assertTrue(out, out.contains("read save im_purinbill 1002 [10021, 10022] relation 21"));
		assertTrue(out, out.contains("read gen src null"));
		assertTrue(out, out.contains("read delete [1001]"));
	}

	/** The purchase-in bill generated from the source bill (its entries carry the source bill id). */
	private static DynamicObject generatedFrom(long srcBillId) {
		// Generated bills are found through the source bill id on their entries, and exactly one
		// is expected per source bill.
		List<DynamicObject> bills = Store.find("im_purinbill", new QFilter("billentry.srcbillid", "=", srcBillId));
		assertEquals(1, bills.size());
		return bills.get(0);
	}

	private static Object taxPayerType(DynamicObject bill, int row) {
		// Fails with a NullPointerException if the row has no tax payer type.
		return bill.getDynamicObjectCollection("billentry").get(row).getDynamicObject("taxpayertype").getPkValue();
	}

	private static String readData() {
		try (java.util.Scanner s = new java.util.Scanner(
				SettleGenBillPluginTest.class.getClassLoader().getResourceAsStream("jobs/j36/data.json"), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}
}
