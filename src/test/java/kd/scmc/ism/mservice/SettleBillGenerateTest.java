/*
 * Tests the batch settle-bill generation end to end. Each test takes the j8 fixture, sometimes
 * changes one part of it (a rule, a config, a lock or a parameter) and runs the
 * batchGenerateSettleBill job. It then checks the printed result text and the records left in
 * Store: settle logs, generated sale-out and purchase-in bills, and price tables. The data helper
 * parses the fixture anew on every call, so one test's changes to the JSON never reach another
 * test's data.
 */
package kd.scmc.ism.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;
import kd.scmc.ism.business.utils.BizLockUtils;

/** J8: settling purchase-in bills generates the supplier and demand settle bills, logs and price tables. */
public class SettleBillGenerateTest extends JobTestSupport {

	/**
	 * Job script that calls batchGenerateSettleBill with source ids 1001 and 1002 of type
	 * im_purinbill; the tests that change the data run with it instead of the job's own script.
	 */
	private static final String SETTLE_1001_1002 = "[{\"service\":\"SettleBillService\",\"method\":\"batchGenerateSettleBill\","
			+ "\"args\":[[1001,1002],\"im_purinbill\"]}]";

	@Test
	public void settlesBillsThroughGenerateRuleAndRejectsRepeat() {
		// The j8 job runs its own script; the output must hold a full success, a repeat call
		// rejected for 1001 because its settle bills already exist, and a call rejected because no
		// bill was given.
		String out = runJob("j8");
		assertTrue(out, out.contains("result: {messages={}, success=true}"));
		assertTrue(out, out.contains("{messages={1001=当前源单已经生成完成结算单据，无法继续生成。}, success=false}"));
		assertTrue(out, out.contains("{message=当前单据不能为空。, success=false}"));

		// Each log must be fully created (status A) with one entry per generated side, supplier
		// and demand, and there must be exactly one log per source bill.
		for (DynamicObject log : Store.list("ism_settlelog")) {
			assertEquals("A", log.getString("createstatus"));
			assertEquals(2, log.getDynamicObjectCollection("entryentity").size());
		}
		assertEquals(2, Store.list("ism_settlelog").size());
		// the supplier side (sale-out of Org A) of PI-002 carries both source rows at the plug-in's tax price 5
		List<DynamicObject> saleOuts = Store.find("im_saloutbill", new QFilter("billentry.srcbillid", "=", 1002L));
		assertEquals(1, saleOuts.size());
		DynamicObject saleOut = saleOuts.get(0);
		assertEquals("C", saleOut.getString("billstatus"));
		assertEquals(1L, saleOut.getDynamicObject("org").getLong("id"));
		assertTrue(saleOut.getString("billno").startsWith("*XSCK-"));
		DynamicObjectCollection rows = saleOut.getDynamicObjectCollection("billentry");
		assertEquals(2, rows.size());
		BigDecimal total = BigDecimal.ZERO;
		for (DynamicObject row : rows) {
			// compareTo is used because BigDecimal.equals also compares scale, so 5.00 would not
			// equal 5.
			assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("priceandtax")));
			total = total.add(row.getBigDecimal("amountandtax"));
		}
		// Two rows at a tax price of 5 whose tax amounts add up to exactly 20.
		assertEquals(0, new BigDecimal("20").compareTo(total));
		// The demand side: exactly one purchase-in bill is generated from source 1002.
		assertEquals(1, Store.find("im_purinbill", new QFilter("billentry.srcbillid", "=", 1002L)).size());
		// The price table is stored under source id 1001 and keeps that bill's number; the three
		// detail rows are counted across both source bills.
		assertEquals("PI-001", Store.load("ism_settleprice", 1001L).getString("sourcenum"));
		assertEquals(3, Store.list("ism_settlepricedetail").size());
	}

	@Test
	public void eachSettleBillEntryKeepsItsOwnMaterial() {
		JSONObject data = data("j8");
		// The copy keeps every field of the first material but gets id 2, and only the second row
		// of the second purchase-in bill points at it, so the two rows of PI-002 differ in
		// material.
		JSONObject material = (JSONObject) data.getJSONArray("bd_material").getJSONObject(0).clone();
		material.put("id", 2);
		data.getJSONArray("bd_material").add(material);
		data.getJSONArray("im_purinbill").getJSONObject(1).getJSONArray("billentry").getJSONObject(1).put("material", 2);
		run(data.toJSONString(), SETTLE_1001_1002);
		DynamicObjectCollection rows = Store.find("im_saloutbill", new QFilter("billentry.srcbillid", "=", 1002L)).get(0)
				.getDynamicObjectCollection("billentry");
		// Row order follows source row order, so the row at index 0 keeps material 1 and the row
		// at index 1 keeps material 2.
		assertEquals(1L, rows.get(0).getDynamicObject("material").getLong("id"));
		assertEquals(2L, rows.get(1).getDynamicObject("material").getLong("id"));
	}

	@Test
	public void billWithoutBizDirectionIsLoggedAsMatchFailure() {
		JSONObject data = data("j8");
		// Without the business-direction table no settle path matches, yet a log is still written
		// for each bill, with status U.
		data.remove("ism_bizdirectjudge");
		String out = run(data.toJSONString(), SETTLE_1001_1002);
		assertTrue(out, out.contains("1001=当前单据未配置业务方向，结算路径匹配失败。"));
		assertTrue(out, out.contains("1002=当前单据未配置业务方向，结算路径匹配失败。"));
		assertEquals(0, Store.list("im_saloutbill").size());
		List<DynamicObject> logs = Store.list("ism_settlelog");
		assertEquals(2, logs.size());
		for (DynamicObject log : logs) {
			assertEquals("U", log.getString("createstatus"));
		}
	}

	@Test
	public void billWithoutJudgementConfigIsNotSettled() {
		JSONObject data = data("j8");
		// With the first settle config disabled, matching stops before generation or pricing, so
		// no bill and no price table is written.
		data.getJSONArray("ism_interorgsettlecfg").getJSONObject(0).put("enable", "0");
		String out = run(data.toJSONString(), SETTLE_1001_1002);
		assertTrue(out, out.contains("1001=当前单据没有匹配的判定配置。"));
		assertTrue(out, out.contains("1002=当前单据没有匹配的判定配置。"));
		assertEquals(0, Store.list("im_saloutbill").size());
		assertEquals(0, Store.list("ism_settleprice").size());
	}

	@Test
	public void unknownValueConvertFailsTheSupplierSideOnly() {
		JSONObject data = data("j8");
		// the supplier side's rule names a value convert that does not exist: the demand side is generated, but
		// a source bill is settled whole or not at all, so neither bill is saved
		JSONObject rule = data.getJSONArray("ism_billgeneraterule").getJSONObject(0);
		// convertinfo_tag holds the rule as JSON text, so it is parsed, given the extra field rule
		// and written back as a string.
		JSONObject element = JSON.parseObject(rule.getString("convertinfo_tag"));
		JSONObject fieldRule = new JSONObject();
		fieldRule.put("ruleKey", "nosuchconvert");
		element.getJSONArray("fieldRules").add(fieldRule);
		rule.put("convertinfo_tag", element.toJSONString());
		String out = run(data.toJSONString(), "[{\"service\":\"SettleBillService\",\"method\":\"batchGenerateSettleBill\","
				+ "\"args\":[[1001],\"im_purinbill\"]}]");
		assertTrue(out, out.contains("1001=部分单据生成失败，请查看生成明细的失败原因。"));
		assertEquals(0, Store.list("im_saloutbill").size());
		// No purchase-in bill is saved either, although the demand side itself was generated.
		assertEquals(0, Store.find("im_purinbill", new QFilter("billentry.srcbillid", "=", 1001L)).size());
		DynamicObject log = Store.list("ism_settlelog").get(0);
		// nothing was saved, so the log counts as all failed and a later call settles the bill afresh
		assertEquals(String.valueOf(log), "C", log.getString("createstatus"));
		for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
			boolean supplier = "supplier".equals(entry.getString("relationtype"));
			// Only the supplier entry is marked not created; the demand entry keeps iscreat true.
			assertEquals(String.valueOf(entry), !supplier, entry.getBoolean("iscreat"));
			if (supplier) {
				assertTrue(String.valueOf(entry), entry.getString("failcause").contains("nosuchconvert没有加载到对应实现。"));
			}
		}
	}

	@Test
	public void linkRowsUseTheTargetLinkEntryWhenTheSourceLinkEntryDiffers() {
		JSONObject data = data("j8");
		// the rule's source entry has no link entry of the same name on the target bill
		for (Object rule : data.getJSONArray("ism_billgeneraterule")) {
			JSONObject element = JSON.parseObject(((JSONObject) rule).getString("convertinfo_tag"));
			// Only the first link info of each rule gets an empty source link key; the link row
			// must still record source bill 1002.
			element.getJSONArray("linkInfos").getJSONObject(0).put("sourceLinkEntryKey", "");
			((JSONObject) rule).put("convertinfo_tag", element.toJSONString());
		}
		String out = run(data.toJSONString(), SETTLE_1001_1002);
		assertTrue(out, out.contains("result: {messages={}, success=true}"));
		DynamicObject row = Store.find("im_saloutbill", new QFilter("billentry.srcbillid", "=", 1002L)).get(0)
				.getDynamicObjectCollection("billentry").get(0);
		assertEquals(1002L, row.getDynamicObjectCollection("billentry_lk").get(0).getLong("billentry_lk_sbillid"));
	}

	@Test
	public void strictLockRejectsTheWholeBatchWhenOneBillIsLocked() {
		List<Long> held = Arrays.asList(1002L);
		// An empty result from doLock means the lock was taken. Holding just 1002 must make the
		// strict lock reject both bills and write no logs.
		assertTrue(BizLockUtils.doLock(held, "SETTLE").isEmpty());
		try {
			String out = run(data("j8").toJSONString(), SETTLE_1001_1002);
			assertTrue(out, out.contains("1001=当前单据已被锁定"));
			assertTrue(out, out.contains("1002=当前单据已被锁定"));
			assertEquals(0, Store.list("ism_settlelog").size());
		} finally {
			// Released in finally so the lock never outlives the test, even when an assertion
			// fails.
			BizLockUtils.releaseLock(held, "SETTLE");
		}
		// the lock taken by the service is released again, so a second call settles
		String out = run(null, SETTLE_1001_1002);
		assertTrue(out, out.contains("result: {messages={}, success=true}"));
	}

	@Test
	public void settleParamReadingAnEmptyReferenceSetsNothing() {
		JSONObject data = data("j8");
		// the supplier side's parameter takes the group number from the source bill's supplier number; the
		// purchase-in bills name no supplier, so there is no value to set and the bills are settled as usual
		data.put("ism_settleparam", JSON.parseArray("[{\"id\":71,\"number\":\"SP1\",\"supplier\":1,\"demand\":2,\"enable\":\"1\","
				+ "\"datainfo\":[{\"id\":711,\"columntype\":\"sup\",\"targetfieldkey\":\"groupnumber\",\"valuetype\":\"c\","
				+ "\"constants_tag\":\"supplier.number\"}]}]"));
		String out = run(data.toJSONString(), SETTLE_1001_1002);
		assertTrue(out, out.contains("result: {messages={}, success=true}"));
		// Both source bills still get their sale-out bill.
		assertEquals(2, Store.list("im_saloutbill").size());
	}

	/**
	 * Reads jobs/<job>/data.json from the classpath and returns a new object on each call, so
	 * callers may change it freely.
	 */
	static JSONObject data(String job) {
		try (InputStream in = SettleBillGenerateTest.class.getClassLoader()
				.getResourceAsStream("jobs/" + job + "/data.json")) {
			// The \A delimiter makes the scanner return the whole stream as a single token.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return JSON.parseObject(scanner.next());
		} catch (IOException e) {
			// An IOException, which can come from closing the stream, is rethrown unchecked so
			// callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
