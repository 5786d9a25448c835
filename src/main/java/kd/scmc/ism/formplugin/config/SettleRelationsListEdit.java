/*
 * Shows settle-relation list records at either tenant level or business-organization level,
 * depending on the "isIscc" show parameter. It also blocks the copy, new and import toolbar
 * actions when the module license or the user's license group check fails. In that case the action
 * is cancelled and a modal notice opens that lists each missing license.
 */
package kd.scmc.ism.formplugin.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class SettleRelationsListEdit extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The value is compared with the string "true", so a missing parameter (null) or any other
		// value selects the business-organization branch.
		String isIscc = (String)showParameter.getCustomParam("isIscc");
		//租户级
		if ("true".equals(isIscc)) {
			e.getQFilters().add(new QFilter("istenant", "=", true));
		}else {
			//业务组织级
			e.getQFilters().add(new QFilter("istenant", "=", false));
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if ("copy".equals(itemKey) || "tblnew".equals(itemKey) || "importdata".equals(itemKey)) {
			// Both checks run on every guarded click before either result is read, and a failure
			// of either one cancels the action.
			LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkLicenseModules("ISM");
			LicenseCheckResult userInGroup = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(),
					401L);
			Boolean hasLicense = licenseCheckResult.getHasLicense();
			if (!hasLicense || !userInGroup.getHasLicense()) {
				// Cancelling is what stops the copy, new or import; the notice form opened below
				// only reports why.
				evt.setCancel(true);
				FormShowParameter licCheckLogShowParam = new FormShowParameter();
				licCheckLogShowParam.setFormId("lic_licchecknotice");
				licCheckLogShowParam.getOpenStyle().setShowType(ShowType.Modal);
				String msg;
				// Holds one entry per failed check, group message first and module message second,
				// so the notice shows only what is actually missing.
				List<String> messages = new ArrayList<>();
				String title = ResManager.loadKDString("没有“财务+供应链+制造分组”中“组织间结算”模块许可，请联系管理员。", "ISM-E-680815",
						"scmc-ism-form");
				licCheckLogShowParam.setCustomParam("cancelmessage", title);
				if (!userInGroup.getHasLicense()) {
					msg = ResManager.loadKDString("用户需要分配“财务+供应链+制造分组”许可分组。", "ISM-D-583650", "scmc-ism-form");
					messages.add(msg);
				}
				if (!hasLicense) {
					msg = ResManager.loadKDString("需要购买“组织间结算”模块。", "ISM-D-047833", "scmc-ism-form");
					messages.add(msg);
				}
				licCheckLogShowParam.setCustomParam("messages", messages);
				this.getView().showForm(licCheckLogShowParam);
			}
		}
	}
}
