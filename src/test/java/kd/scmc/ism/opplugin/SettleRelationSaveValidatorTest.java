/*
 * Tests settle-relation rules through job j3 and two seeds built on ORGS. The save checks cover
 * head and entry orgs, business direction and warehouse locations. The relation list shows tenant
 * or organisation relations depending on isIscc, and answers the new button with a licence notice.
 * Messages are matched by relation id in the output.
 */
package kd.scmc.ism.opplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.ism.JobTestSupport;

/** J3: settle relations are checked on save; their list filters by tenant level and checks the licence. */
public class SettleRelationSaveValidatorTest extends JobTestSupport {

	/**
	 * Three orgs plus warehouse 51 with isopenlocation true, so an entry row that names 51 without
	 * a location is refused.
	 */
	private static final String ORGS = "\"bos_org\":[{\"id\":1,\"number\":\"O1\"},{\"id\":2,\"number\":\"O2\"},{\"id\":3,\"number\":\"O3\"}],"
			+ "\"bd_warehouse\":[{\"id\":51,\"number\":\"W1\",\"isopenlocation\":true}]";

	@Test
	public void saveChecksRelationsAndListRefusesWithoutLicence() {
		String[] steps = runJob("j3").split("(?m)^> ");
		// consistent relation 31 and the dynamic path 35 (no head orgs) pass
		assertTrue(steps[1], steps[1].contains("result: success pks [31, 35]"));
		assertTrue(steps[2], steps[2].contains("32: 请填写“供应方结算组织”和“需求方结算组织”。"));
		assertTrue(steps[2], steps[2].contains("33: 跨租户结算路径的“业务方向”不支持设置为“正反向业务通用”。"));
		assertTrue(steps[2], steps[2].contains("33: 第1行“需求方仓库”已启用库位管理，请选择需求方库位。"));
		assertTrue(steps[2], steps[2].contains("34: 最后一行“需求方结算组织”和单头“需求方结算组织”不一致。"));
		// isIscc=true lists the tenant relations only
		assertTrue(steps[3], steps[3].contains("list rows [33, 35]"));
		// new is refused: the licence check always fails, so the notice shows both reasons
		assertTrue(steps[4], steps[4].contains("show form lic_licchecknotice"));
		assertTrue(steps[4], steps[4].contains("用户需要分配“财务+供应链+制造分组”许可分组。, 需要购买“组织间结算”模块。"));
	}

	/** The first entry row must match the head, every row needs both parties, a supplier warehouse with locations needs one. */
	@Test
	public void entryRowChecks() {
		// 41's head supplier org is 2 but its first row's supplier is 1, and that row uses
		// warehouse 51 with no location. 42's second row has a supplier but no demand org.
		String data = "{" + ORGS + ",\"ism_settlerelations\":["
				+ "{\"id\":41,\"number\":\"R1\",\"settleorg\":2,\"owner\":3,\"bizdirect\":\"B\","
				+ "\"settlerelationdetail\":[{\"seq\":1,\"supplier\":1,\"demand\":3,\"supplierwarehouse\":51}]},"
				+ "{\"id\":42,\"number\":\"R2\",\"settleorg\":1,\"owner\":3,\"bizdirect\":\"B\","
				+ "\"settlerelationdetail\":[{\"seq\":1,\"supplier\":1,\"demand\":2},{\"seq\":2,\"supplier\":2}]}]}";
		String out = run(data, "[{\"operation\":\"save\",\"entity\":\"ism_settlerelations\",\"pks\":[41,42]}]");
		assertTrue(out, out.contains("41: 第一行“供应方结算组织”和单头“供应方结算组织”不一致。"));
		assertTrue(out, out.contains("41: 第1行“供应方仓库”已启用库位管理，请选择供应方库位。"));
		assertTrue(out, out.contains("42: 请填写分录第2行“供应方结算组织”或“需求方结算组织”。"));
	}

	/** Without isIscc the list shows organisation-level relations; other toolbar items are not checked. */
	@Test
	public void organisationListAndUncheckedItems() {
		String data = "{" + ORGS + ",\"ism_settlerelations\":["
				+ "{\"id\":43,\"number\":\"R3\",\"istenant\":true},{\"id\":44,\"number\":\"R4\",\"istenant\":false}]}";
		// The list is opened without isIscc, so only 44, whose istenant is false, shows. The
		// refresh click brings no licence notice.
		String out = run(data, "[{\"list\":\"ism_settlerelations\"},{\"click\":\"refresh\"}]");
		assertTrue(out, out.contains("list rows [44]"));
		assertFalse(out, out.contains("lic_licchecknotice"));
	}
}
