/*
 * Reads cached configuration records and returns the distinct bill objects, or their number
 * values, that each configuration points to; it also lists the org ids the current user is
 * permitted for a form. Each Obj method loads records through
 * BusinessDataServiceHelper.loadFromCache with a filter, then pulls one reference field from every
 * record via DynamicObjectUtil.getDynaObjsValue. The matching String method reads number from
 * those objects. Results are sets, so configurations pointing at the same bill collapse into one
 * entry.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.scmc.ism.business.helper.filter.CommonFilterHelper;
import kd.scmc.ism.common.utils.DynamicObjectUtil;

/**
 * 业务场景配置相关助手类
 * 
 *
 */
public class BizConfigHelper {

	/**
	 * 查询启用的业务单据字段映射单据
	 * 
	 * @return 符合条件的业务单据字段映射单据
	 */
	public static Set<DynamicObject> getEnableBFMBillObjs() {
		// sbs_billfieldmapping
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", "sourcebill",
				new QFilter("targetobj", "=", "ism_billmapcfg").and("isenable", "=", Boolean.TRUE).toArray(),
				"sourcebill");
		return DynamicObjectUtil.getDynaObjsValue(objs.values(), "sourcebill", DynamicObject.class);
	}

	/**
	 * 查询启用的业务单据字段映射单据编码
	 * 
	 * @return 符合条件的业务单据字段映射单据编码
	 */
	public static Set<String> getEnableBFMBills() {
		return DynamicObjectUtil.getDynaObjsValue(getEnableBFMBillObjs(), "number", String.class);
	}

	/**
	 * 获取内部交易结算判断单据本地配置
	 * 
	 * @return 内部交易结算判断单据本地配置
	 */
	public static Set<DynamicObject> getEnableSettleJudgeBillObjs() {
		Map<Object, DynamicObject> settleJudges = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlecfg",
				"bill", CommonFilterHelper.getAllFilters(), "bill");
		return DynamicObjectUtil.getDynaObjsValue(settleJudges.values(), "bill", DynamicObject.class);
	}

	/**
	 * 直接返回启用状态的内部交易结算判断单据本地配置
	 * 
	 * @return 内部交易结算判断单据本地配置
	 */
	public static Set<DynamicObject> getEnableSettleJudgeBill() {
		// Unlike getEnableSettleJudgeBillObjs, which uses CommonFilterHelper.getAllFilters, this
		// method filters on enable equal to the string "1".
		Map<Object, DynamicObject> settleJudges = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlecfg",
				"bill", new QFilter("enable", "=", "1").toArray(), "bill");
		return DynamicObjectUtil.getDynaObjsValue(settleJudges.values(), "bill", DynamicObject.class);
	}

	/**
	 * 获取内部交易结算判断单据本地配置单据编码
	 * 
	 * @return 内部交易结算判断单据本地配置单据编码
	 */
	public static Set<String> getEnableSettleJudgeBills() {
		return DynamicObjectUtil.getDynaObjsValue(getEnableSettleJudgeBillObjs(), "number", String.class);
	}

	/**
	 * 获取内部交易业务方向判断单据
	 * 
	 * @return 内部交易业务方向判断单据
	 */
	public static Set<DynamicObject> getEnableBizDirectBillObjs() {
		Map<Object, DynamicObject> bizDirects = BusinessDataServiceHelper.loadFromCache("ism_bizdirectjudge",
				"bill", CommonFilterHelper.getAllFilters());
		return DynamicObjectUtil.getDynaObjsValue(bizDirects.values(), "bill", DynamicObject.class);
	}

	/**
	 * 获取内部交易业务方向判断单据编码
	 * 
	 * @return 内部交易业务方向判断单据编码
	 */
	public static Set<String> getEnableBizDirectBills() {
		return DynamicObjectUtil.getDynaObjsValue(getEnableBizDirectBillObjs(), "number", String.class);
	}

	public static List<Long> getPermissionOrg(String formId) {
		// Each permitted org arrives as a map whose id entry is a numeric string; it is parsed to
		// Long below, so a non-numeric id throws NumberFormatException.
		List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(formId, "10");
		ArrayList<Long> orgIds = new ArrayList<>();
		for (Map<String, String> tempOrg : hasPermissionOrgs) {
			// 排除特殊组织ID 9999999999999
			if (!tempOrg.get("id").equals("9999999999999")) {
				orgIds.add(Long.parseLong(tempOrg.get("id")));
			}		
		}
		// The list keeps the service's order and is empty when no org is permitted or every one
		// was excluded.
		return orgIds;
	}
	
}
