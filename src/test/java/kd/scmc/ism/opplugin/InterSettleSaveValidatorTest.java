package kd.scmc.ism.opplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J1: saving settle-judgement configs runs the org and field-mapping checks. */
public class InterSettleSaveValidatorTest extends JobTestSupport {

	@Test
	public void saveChecksOrgsAndFieldMapping() {
		String out = runJob("j1");
		assertTrue(out, out.contains("12: “供应方结算组织”和“需求方结算组织”任意一方不能为空。"));
		assertTrue(out, out.contains("14: 请为“供应方结算组织”和“需求方结算组织”配置不同的单据字段。"));
		assertTrue(out, out.contains("13: 保存失败，“销售出库单”没有启用的结算单据映射配置。"));
		assertFalse(out, out.contains("11:"));
	}
}
