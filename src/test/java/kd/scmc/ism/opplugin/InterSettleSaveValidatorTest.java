/*
 * Covers the save and enable checks of inter-org settle-judgement configs. Job j1 gives the
 * settle-org and field-mapping messages. The DATA seed, run through save batches and an edit,
 * gives the rules that a config needs both settle orgs or a settle path, and that no two enabled
 * configs share a bill and a priority. Each assertion looks for the message prefixed by the
 * failing config's id.
 */
package kd.scmc.ism.opplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J1: saving settle-judgement configs runs the org and field-mapping checks. */
public class InterSettleSaveValidatorTest extends JobTestSupport {

	/**
	 * Shared seed: im_purinbill with one enabled field mapping; enabled config 11 at priority 1;
	 * disabled 15 (priority 1, like 11), 16 (no orgs or path), and 17 and 18 (both priority 7).
	 */
	private static final String DATA = "{\"bos_entityobject\":[{\"id\":\"im_purinbill\",\"number\":\"im_purinbill\",\"name\":\"采购入库单\"},"
			+ "{\"id\":\"ism_billmapcfg\",\"number\":\"ism_billmapcfg\",\"name\":\"映射\"}],"
			+ "\"sbs_billfieldmapping\":[{\"id\":1,\"number\":\"M1\",\"targetobj\":\"ism_billmapcfg\",\"sourcebill\":\"im_purinbill\",\"isenable\":true}],"
			+ "\"ism_interorgsettlecfg\":["
			+ "{\"id\":11,\"number\":\"C1\",\"bill\":\"im_purinbill\",\"balanceorg\":\"1\",\"ownerorg\":\"2\",\"priority\":1,\"enable\":\"1\"},"
			+ "{\"id\":15,\"number\":\"C5\",\"bill\":\"im_purinbill\",\"settlerelation\":\"7\",\"priority\":1,\"enable\":\"0\"},"
			+ "{\"id\":16,\"number\":\"C6\",\"bill\":\"im_purinbill\",\"priority\":6,\"enable\":\"0\"},"
			+ "{\"id\":17,\"number\":\"C7\",\"bill\":\"im_purinbill\",\"settlerelation\":\"7\",\"priority\":7,\"enable\":\"0\"},"
			+ "{\"id\":18,\"number\":\"C8\",\"bill\":\"im_purinbill\",\"settlerelation\":\"8\",\"priority\":7,\"enable\":\"0\"}]}";

	@Test
	public void saveChecksOrgsAndFieldMapping() {
		String out = runJob("j1");
		assertTrue(out, out.contains("12: “供应方结算组织”和“需求方结算组织”任意一方不能为空。"));
		assertTrue(out, out.contains("14: 请为“供应方结算组织”和“需求方结算组织”配置不同的单据字段。"));
		assertTrue(out, out.contains("13: 保存失败，“销售出库单”没有启用的结算单据映射配置。"));
		assertFalse(out, out.contains("11:"));
	}

	/** No party at all, a bill and priority taken by another enabled config, and a repeat in one batch. */
	@Test
	public void partyAndUniquenessRules() {
		// Step 1 saves 11 and 17 cleanly. Step 2 pairs 15, which repeats 11's bill and priority,
		// with 16, which has neither orgs nor path. Step 3 puts 17 and 18, which share priority 7,
		// in one batch. Step 4 enables 15 directly.
		String out = run(DATA, "[{\"operation\":\"save\",\"entity\":\"ism_interorgsettlecfg\",\"pks\":[11,17]},"
				+ "{\"operation\":\"save\",\"entity\":\"ism_interorgsettlecfg\",\"pks\":[15,16]},"
				+ "{\"operation\":\"save\",\"entity\":\"ism_interorgsettlecfg\",\"pks\":[17,18]},"
				+ "{\"operation\":\"enable\",\"entity\":\"ism_interorgsettlecfg\",\"pks\":[15]}]");
		String[] steps = out.split("(?m)^> ");
		assertTrue(out, steps[1].contains("result: success pks [11, 17]"));
		assertTrue(out, steps[2].contains("15: 已启用了一条相同“单据对象”、“优先级”的结算判定配置，该“结算判定配置”无法启用。"));
		assertTrue(out, steps[2].contains("16: 请配置“供应方结算组织”和“需求方结算组织”，或配置“结算路径”。"));
		assertTrue(out, steps[3].contains("fail: 无法同时启用多条“单据对象”和“优先级”相同的结算判定配置。"));
		assertTrue(out, steps[4].contains("15: 已启用了一条相同“单据对象”、“优先级”的结算判定配置"));
	}

	/** An enabled config edited onto the bill and priority of another enabled config is refused. */
	@Test
	public void enabledConfigMovedOntoAnotherEnabledPriorityIsRefused() {
		// 19 (enabled, priority 9) is edited to priority 1, which enabled 11 holds for the same bill
		String data = DATA.replace("]}", ",{\"id\":19,\"number\":\"C9\",\"bill\":\"im_purinbill\",\"settlerelation\":\"9\","
				+ "\"priority\":9,\"enable\":\"1\"}]}");
		String out = run(data, "[{\"open\":\"ism_interorgsettlecfg\",\"pk\":19},{\"set\":\"priority\",\"value\":1},"
				+ "{\"operation\":\"save\"}]");
		assertTrue(out, out.contains("19: 已启用了一条相同“单据对象”、“优先级”的结算判定配置"));
	}
}
