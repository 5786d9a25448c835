/*
 * Exercises the ism_billgeneraterule designer: job j5 and inline step scripts set entities, field
 * mapping, link rows and plug-ins, then save. The tests then parse the saved convertinfo_tag JSON
 * to check what was written. Saving serialises the form's entries into that tag, and opening a
 * stored rule rebuilds the entries from it. For that reason the reload tests open, save again and
 * compare the rewritten tag. Link checks run on save, and their failures show up as step output.
 */
package kd.scmc.ism.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J5: designing settle-bill generate rules: rules, field mapping, links and plug-ins go to convertinfo_tag on save. */
public class SettleGenerateRuleEditTest extends JobTestSupport {

	/**
	 * Bill entities with the outer object left unclosed; each test appends its own further entity
	 * lists, or just "}", to close it.
	 */
	private static final String BILLS = "{\"bos_entityobject\":[{\"id\":\"im_purinbill\",\"number\":\"im_purinbill\"},"
			+ "{\"id\":\"im_saloutbill\",\"number\":\"im_saloutbill\"},{\"id\":\"ar_finarbill\",\"number\":\"ar_finarbill\"}]";

	@Test
	public void designAndSaveRule() {
		// The output is searched as one string here, so these checks hold whatever order job j5
		// opens these forms in.
		String out = runJob("j5");
		assertTrue(out, out.contains("show form ism_inputconsts"));
		assertTrue(out, out.contains("show form botp_selectfield"));
		// a constant needs its target field
		assertTrue(out, out.contains("tip: 目标字段不能为空"));
		assertTrue(out, out.contains("show form ism_selectplugin"));
		assertTrue(out, out.contains("operation save: success"));
		// Takes the only rule j5 saved. billno keeps valuekey X001 with selectValue 2, biztime
		// keeps bookdate, and a size of 2 shows no other field was written.
		JSONObject info = convertInfo(Store.list("ism_billgeneraterule").get(0));
		JSONObject mapping = info.getJSONObject("fieldMapping");
		assertEquals("X001", mapping.getJSONObject("billno").getString("valuekey"));
		assertEquals("2", mapping.getJSONObject("billno").getString("selectValue"));
		assertEquals("bookdate", mapping.getJSONObject("biztime").getString("valuekey"));
		assertEquals(2, mapping.size());
		assertTrue(info.getJSONArray("fieldRules").toJSONString().contains("\"fixvalueconvert\""));
		assertEquals("kd.scmc.ism.business.billgenerate.plugin.InvoiceBizTypeGenPlugin",
				info.getJSONArray("genPlugins").getJSONObject(0).getString("pluginClass"));
		// The first link is the record link, and its target entry is billentry.
		JSONObject link = info.getJSONArray("linkInfos").getJSONObject(0);
		assertTrue(link.getBooleanValue("record"));
		assertEquals("billentry", link.getString("targetEntryKey"));
	}

	/** The save needs one record link among the usable rows; the link rows come back as saved. */
	@Test
	public void linkRowsCheckedOnSaveAndKeptOnReload() {
		String out = run(BILLS + "}", "[{\"open\":\"ism_billgeneraterule\"},{\"set\":\"number\",\"value\":\"GR2\"},"
				+ "{\"set\":\"ruletype\",\"value\":\"2\"},{\"set\":\"srcentity\",\"value\":\"im_saloutbill\"},"
				+ "{\"set\":\"tgtentity\",\"value\":\"ar_finarbill\"},"
				+ "{\"operation\":\"save\"},"
				+ "{\"set\":\"sourceentrykey\",\"value\":\"billentry\",\"row\":0,\"entry\":\"linkmap\"},"
				+ "{\"operation\":\"save\"},"
				+ "{\"set\":\"sourceentrykey\",\"value\":\"billentry\",\"row\":1,\"entry\":\"linkmap\"},"
				+ "{\"set\":\"recordlink\",\"value\":true,\"row\":0,\"entry\":\"linkmap\"},"
				+ "{\"set\":\"recordlink\",\"value\":true,\"row\":1,\"entry\":\"linkmap\"},"
				+ "{\"operation\":\"save\"},"
				+ "{\"set\":\"recordlink\",\"value\":false,\"row\":1,\"entry\":\"linkmap\"},"
				+ "{\"operation\":\"save\"}]");
		// Counting the open as step 1, the saves are steps 6, 8, 12 and 14. They run with no
		// source entry key yet, then with no record link, then with two record links, and finally
		// with one record link.
		String[] steps = out.split("(?m)^> ");
		assertTrue(steps[6], steps[6].contains("fail: 关联信息不能为空。"));
		assertTrue(steps[8], steps[8].contains("fail: 请配置记录关联"));
		assertTrue(steps[12], steps[12].contains("fail: 只能配置一条记录关联。"));
		assertTrue(steps[14], steps[14].contains("operation save: success"));
		DynamicObject rule = Store.list("ism_billgeneraterule").get(0);
		JSONObject record = convertInfo(rule).getJSONArray("linkInfos").getJSONObject(0);
		// the link entry of the source entry key is looked up in the target bill (ar_finarbill has none)
		assertEquals("", record.getString("sourceLinkEntryKey"));

		// Reopens the rule by pk and saves it again, so the link entry is rebuilt from
		// convertinfo_tag and written back. The store still holds the rule saved above even though
		// no seed data is passed.
		run(null, "[{\"open\":\"ism_billgeneraterule\",\"pk\":" + rule.getPkValue() + "},{\"operation\":\"save\"}]");
		JSONArray links = convertInfo(Store.load("ism_billgeneraterule", rule.getPkValue())).getJSONArray("linkInfos");
		// Both link rows come back: row 0 targets entry, with source billentry, as the record
		// link, and row 1 targets planentity.
		assertEquals(2, links.size());
		assertEquals("entry", links.getJSONObject(0).getString("targetEntryKey"));
		assertEquals("billentry", links.getJSONObject(0).getString("sourceEntryKey"));
		assertTrue(links.getJSONObject(0).getBooleanValue("record"));
		assertEquals("planentity", links.getJSONObject(1).getString("targetEntryKey"));
	}

	/** Loading a rule drops rules without a converter, keeps unknown plug-ins by class name and shows the mapped fields. */
	@Test
	public void loadRebuildsEntriesFromConvertInfo() {
		// Stored tag with a constant billno mapping, an unknown rule key nosuchconvert ahead of
		// groupnumvalueconvert, a plug-in class that cannot be found and one record link.
		String tag = "{\"fieldMapping\":{\"billno\":{\"selectValue\":\"2\",\"targetObjCol\":\"billno\",\"targetObjColKey\":\"billno\","
				+ "\"valuedesc\":\"X9\",\"valuekey\":\"X9\",\"valuekeyinfoTag\":\"X9\"}},"
				+ "\"fieldRules\":[{\"priority\":0,\"ruleKey\":\"nosuchconvert\"},{\"priority\":1,\"ruleKey\":\"groupnumvalueconvert\"}],"
				+ "\"genPlugins\":[{\"pluginClass\":\"x.MissingPlugin\"}],"
				+ "\"linkInfos\":[{\"record\":true,\"sourceEntryKey\":\"billentry\",\"sourceLinkEntryKey\":\"billentry_lk\","
				+ "\"targetEntryKey\":\"billentry\",\"targetLinkEntyrkey\":\"billentry_lk\"}]}";
		// JSON.toJSONString quotes and escapes the tag, so it is embedded as a string value of
		// convertinfo_tag rather than as a nested object.
		String data = BILLS + ",\"ism_billgeneraterule\":[{\"id\":85,\"number\":\"GR5\",\"srcentity\":\"im_saloutbill\","
				+ "\"tgtentity\":\"im_purinbill\",\"ruletype\":\"1\",\"convertinfo_tag\":" + JSON.toJSONString(tag) + "}]}";
		String out = run(data, "[{\"open\":\"ism_billgeneraterule\",\"pk\":85},{\"operation\":\"save\"}]");
		assertTrue(out, out.contains("operation save: success pks [85]"));
		DynamicObject rule = Store.load("ism_billgeneraterule", 85L);
		JSONObject info = convertInfo(rule);
		// The unknown rule is dropped and the kept rule's priority moves from 1 to 0, so
		// priorities are renumbered over the kept rules.
		assertEquals("[{\"priority\":0,\"ruleKey\":\"groupnumvalueconvert\"}]", info.getJSONArray("fieldRules").toJSONString());
		assertEquals("x.MissingPlugin", info.getJSONArray("genPlugins").getJSONObject(0).getString("pluginClass"));
		// The unknown plug-in is kept by class name, with a placeholder description in
		// pluginentry, instead of failing the load.
		assertEquals("插件不存在", rule.getDynamicObjectCollection("pluginentry").get(0).getString("plugindescription"));
		assertEquals("X9", info.getJSONObject("fieldMapping").getJSONObject("billno").getString("valuekey"));
		// only the mapped field and the fields of the kept rule are listed
		DynamicObjectCollection cols = rule.getDynamicObjectCollection("colsmap");
		// Each colsmap row is written as targetobjcol:entryplugin. billno shows none because it
		// comes from the mapping, while groupnumber and groupseq come from the kept rule.
		StringBuilder keys = new StringBuilder();
		for (DynamicObject col : cols) {
			keys.append(col.getString("targetobjcol")).append(':').append(col.getString("entryplugin")).append(' ');
		}
		assertEquals("billno:none groupnumber:groupnumvalueconvert groupseq:groupnumvalueconvert ", keys.toString());
	}

	/**
	 * All checks on a saved design read it through this parse of the rule's convertinfo_tag
	 * string.
	 */
	private static JSONObject convertInfo(DynamicObject rule) {
		return JSON.parseObject(rule.getString("convertinfo_tag"));
	}

}
