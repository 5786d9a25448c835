/*
 * After the operation's transaction, a fixed im_bizgroupsetting record is enabled when any saved
 * entity has an entry whose settlesource contains acp and that record is currently disabled. The
 * validator is registered first, so its checks run on the entities being processed. isUseAcp is
 * checked first, so the database lookup in isUnEnable runs only when it is needed.
 */
package kd.scmc.ism.opplugin.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.ism.opplugin.validator.SettleRuleSaveValidator;

/**
 * 内部结算规则保存操作
 *
 */
public class InterSettleRuleSave extends AbstractOperationServicePlugIn {

	public static final Log log = LogFactory.getLog(InterSettleRuleSave.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SettleRuleSaveValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		if (isUseAcp(e) && isUnEnable()) {
			try {
				// A failure here is only logged, so it does not fail the operation whose
				// transaction has already run.
				OperationServiceHelper.executeOperate("enable", "im_bizgroupsetting",
						new Object[] { Long.valueOf(2276807781145259008L) });
			} catch (Exception ex) {
				log.error("启用取价规则失败", ex);
			}
		}
	}

	private static boolean isUnEnable() {
		// True only when the record with this fixed id exists and its enable field is false; a
		// missing record gives false, so no enable is attempted.
		return QueryServiceHelper.exists("im_bizgroupsetting", new QFilter("id", "=", Long.valueOf(2276807781145259008L))
				.and("enable", "=", Boolean.valueOf(false)).toArray());
	}

	/**
	 * Returns true at the first entry of any entity whose settlesource text contains acp. Empty
	 * settlesource values are skipped, and entities with no entries give false.
	 */
	private static boolean isUseAcp(AfterOperationArgs e) {
		DynamicObject[] entities = e.getDataEntities();
		for (DynamicObject entity : entities) {
			DynamicObjectCollection entryCol = entity.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < entryCol.size(); i++) {
				DynamicObject entry = entryCol.get(i);
				String priceSrc = entry.getString("settlesource");
				if (StringUtils.isNotEmpty(priceSrc) && priceSrc.contains("acp")) {
					return true;
				}
			}
		}
		return false;
	}
}
