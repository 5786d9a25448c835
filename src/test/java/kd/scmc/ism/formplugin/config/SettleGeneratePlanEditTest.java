/*
 * Drives the ism_botpconfig form through scripted steps and checks both the printed step log and
 * the rows read back from Store after a save. Each test seeds entities as JSON, either the DATA
 * fixture or the j4 job's resources, and then runs open, set, f7, click, close and operation steps
 * in order. The runner echoes each step on a line starting with "> ", so an assertion can pick out
 * a step's output by its index. Later steps act on the form state that earlier steps left, so
 * reordering steps changes which cells are cleared or checked.
 */
package kd.scmc.ism.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;
import kd.scmc.ism.JobTestSupport;

/** J4: editing settle generate plans: F7 filters, dependent cells, the condition editor and the save check. */
public class SettleGeneratePlanEditTest extends JobTestSupport {

	/**
	 * Seed data: two bill entities, BOTP rule 71, cross-tenant rule 73, generator 75, generate
	 * rule 81, and plan 42, whose two rows both map im_saloutbill to ar_finarbill with rule 71 and
	 * generate rule 81. The two identical rows let one test change row 0 and row 1 independently.
	 */
	private static final String DATA = "{\"bos_entityobject\":[{\"id\":\"im_saloutbill\",\"number\":\"im_saloutbill\"},"
			+ "{\"id\":\"ar_finarbill\",\"number\":\"ar_finarbill\"}],"
			+ "\"botp_crlist\":[{\"id\":71,\"number\":\"BR1\"}],"
			+ "\"ct_botp_crlist\":[{\"id\":73,\"number\":\"CT1\"}],"
			+ "\"ism_billgenerator\":[{\"id\":75,\"number\":\"BG1\"}],"
			+ "\"ism_billgeneraterule\":[{\"id\":81,\"number\":\"G1\"}],"
			+ "\"ism_botpconfig\":[{\"id\":42,\"number\":\"P2\",\"botpconfig\":["
			+ "{\"seq\":1,\"sourcebilltype\":\"im_saloutbill\",\"targetbilltype\":\"ar_finarbill\",\"botpid\":71,\"settlegenrule\":81},"
			+ "{\"seq\":2,\"sourcebilltype\":\"im_saloutbill\",\"targetbilltype\":\"ar_finarbill\",\"botpid\":71,\"settlegenrule\":81}]}]}";

	@Test
	public void editAndSavePlan() {
		// Splitting at every line that starts with "> " makes steps[k] hold the echo and output of
		// the k-th step, with steps[0] holding any output before the first step. The indexes below
		// therefore follow the step order of job j4.
		String[] steps = runJob("j4").split("(?m)^> ");
		// source bills come from the settle-judgement configs, rules from the row's bill pair
		assertTrue(steps[2], steps[2].contains("filter [id in [im_saloutbill]] ids [im_saloutbill]"));
		assertTrue(steps[3], steps[3].contains("ids [71]"));
		assertTrue(steps[4], steps[4].contains("[srcentity = im_saloutbill and (tgtentity = ar_finarbill)] ids [81]"));
		assertTrue(steps[5], steps[5].contains("show form botp_crcondition"));
		assertTrue(steps[5], steps[5].contains("entitynumber=im_saloutbill"));
		// a new source bill type on row 1 clears its rule, so the save check refuses the row
		assertTrue(steps[8], steps[8].contains("41: 分录第1行的“结算单生成配置”、“BOTP转换规则标识”和“跨租户BOTP标识”不能同时为空。"));
		// After the refusal, a save of the same plan 41 succeeds later in the job, and the rows
		// below are read from that stored plan, not from the form.
		assertTrue(steps[11], steps[11].contains("operation save: success pks [41]"));
		DynamicObjectCollection rows = Store.load("ism_botpconfig", 41L).getDynamicObjectCollection("botpconfig");
		// Rule 72 is not in DATA, so row 0's final BOTP rule comes from the j4 job's own data.
		assertEquals(72L, rows.get(0).getDynamicObject("botpid").getPkValue());
		// Row 1 keeps the readable condition text in condition, and the editor's JSON, which
		// carries an exprTran key, in condtionstr_tag.
		assertEquals("单据编号 = 'A'", rows.get(1).getString("condition"));
		assertTrue(rows.get(1).getString("condtionstr_tag").contains("\"exprTran\""));
	}

	/** Bill generator and BOTP rules exclude each other; a new target bill type drops the rules but keeps the generate rule. */
	@Test
	public void changesClearDependentCells() {
		// Row 0 gets the bill generator, then the cross-tenant rule. Row 1 gets a new target bill
		// type, then a new source bill type. Then the reset-rule F7 is opened on row 1 and the
		// plan is saved.
		String out = run(DATA, "[{\"open\":\"ism_botpconfig\",\"pk\":42},"
				+ "{\"set\":\"billgenerator\",\"value\":75,\"row\":0,\"entry\":\"botpconfig\"},"
				+ "{\"set\":\"tenantbotpid\",\"value\":73,\"row\":0,\"entry\":\"botpconfig\"},"
				+ "{\"set\":\"targetbilltype\",\"value\":\"im_saloutbill\",\"row\":1,\"entry\":\"botpconfig\"},"
				+ "{\"set\":\"sourcebilltype\",\"value\":\"ar_finarbill\",\"row\":1,\"entry\":\"botpconfig\"},"
				+ "{\"f7\":\"billfieldresetrule\",\"row\":1},"
				+ "{\"operation\":\"save\"}]");
		// id = -1 is a filter that no record matches, so the reset-rule picker lists nothing for
		// the changed row.
		assertTrue(out, out.contains("F7 billfieldresetrule -> ism_billfieldresetrule filter [id = -1]"));
		assertTrue(out, out.contains("operation save: success pks [42]"));
		DynamicObjectCollection rows = Store.load("ism_botpconfig", 42L).getDynamicObjectCollection("botpconfig");
		DynamicObject first = rows.get(0);
		// Setting the generator cleared botpid, and setting the cross-tenant rule afterwards
		// cleared the generator while rule 73 itself stays.
		assertNull(first.getDynamicObject("billgenerator"));
		assertNull(first.getDynamicObject("botpid"));
		assertEquals(73L, first.getDynamicObject("tenantbotpid").getPkValue());
		DynamicObject second = rows.get(1);
		// After both bill-type changes, row 1 has no BOTP rule and no target type, yet generate
		// rule 81 survives.
		assertNull(second.getDynamicObject("botpid"));
		assertNull(second.getDynamicObject("targetbilltype"));
		assertEquals(81L, second.getDynamicObject("settlegenrule").getPkValue());
	}

	/** Closing the editor without data keeps the condition; an empty expression or a cleared condition drops the texts. */
	@Test
	public void conditionEditorKeepsOrClears() {
		// Escaped twice so that it stays a JSON string inside the returnData value of the step
		// array; the editor receives an object with one exprTran key.
		String cond = "{\\\"exprTran\\\":\\\"数量 > 1\\\"}";
		// Row 0 returns a condition, then closes with no returnData. Row 1 returns the same
		// condition, then returns the empty object {}.
		String out = run(DATA, "[{\"open\":\"ism_botpconfig\",\"pk\":42},"
				+ "{\"click\":\"condition\",\"row\":0},{\"close\":true,\"returnData\":\"" + cond + "\"},"
				+ "{\"click\":\"condition\",\"row\":0},{\"close\":true},"
				+ "{\"click\":\"condition\",\"row\":1},{\"close\":true,\"returnData\":\"" + cond + "\"},"
				+ "{\"click\":\"condition\",\"row\":1},{\"close\":true,\"returnData\":\"{}\"},"
				+ "{\"operation\":\"save\"}]");
		assertTrue(out, out.contains("operation save: success pks [42]"));
		DynamicObjectCollection rows = Store.load("ism_botpconfig", 42L).getDynamicObjectCollection("botpconfig");
		// Row 0 still holds the first condition because the second close carried no data.
		assertEquals("数量 > 1", rows.get(0).getString("condtionstr"));
		assertTrue(rows.get(0).getString("condtionstr_tag").contains("数量 > 1"));
		// isEmpty accepts both null and "", so the check does not depend on which of the two a
		// cleared cell holds.
		assertTrue(isEmpty(rows.get(1).getString("condtionstr")));
		assertTrue(isEmpty(rows.get(1).getString("condtionstr_tag")));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Without the row's bill types, the pickers list nothing and the condition editor stays closed. */
	@Test
	public void missingBillTypesListNothing() {
		// Row 0's source is changed to ar_finarbill and row 1's source is cleared. Then the three
		// pickers of row 0 and the condition cell of row 1 are opened.
		String out = run(DATA, "[{\"open\":\"ism_botpconfig\",\"pk\":42},"
				+ "{\"set\":\"sourcebilltype\",\"value\":\"ar_finarbill\",\"row\":0,\"entry\":\"botpconfig\"},"
				+ "{\"f7\":\"bizflow\",\"row\":0},{\"f7\":\"botpid\",\"row\":0},{\"f7\":\"settlegenrule\",\"row\":0},"
				+ "{\"set\":\"sourcebilltype\",\"value\":null,\"row\":1,\"entry\":\"botpconfig\"},"
				+ "{\"click\":\"condition\",\"row\":1}]");
		// No exception means the changed or missing bill types fall back to the id = -1 filter
		// instead of failing.
		assertFalse(out, out.contains("exception"));
		assertTrue(out, out.contains("F7 bizflow -> wf_bizflow filter [id = -1]"));
		assertTrue(out, out.contains("F7 botpid -> botp_crlist filter [id = -1]"));
		assertTrue(out, out.contains("F7 settlegenrule -> ism_billgeneraterule filter [id = -1]"));
		assertFalse(out, out.contains("show form botp_crcondition"));
	}

	/** Viewing the rule of a row whose conversion rule is gone shows a tip. */
	@Test
	public void viewingDeletedBotpRuleShowsTip() {
		// Rule 71 is deleted before the plan is opened, so row 0 points at a removed record when
		// f7detail opens that cell's record.
		String out = run(DATA, "[{\"operation\":\"delete\",\"entity\":\"botp_crlist\",\"pks\":[71]},"
				+ "{\"open\":\"ism_botpconfig\",\"pk\":42},{\"f7detail\":\"botpid\",\"row\":0}]");
		assertTrue(out, out.contains("tip: 数据不存在，请刷新页面。"));
		assertFalse(out, out.contains("exception"));
	}
}
