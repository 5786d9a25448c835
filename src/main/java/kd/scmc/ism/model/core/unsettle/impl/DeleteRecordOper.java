/*
 * Deletes in one call the settlement logs listed in recordLogIds, which produced no settle bills.
 * It always returns an empty result, so it never adds failure entries.
 */
package kd.scmc.ism.model.core.unsettle.impl;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.model.core.unsettle.IUnSettleOper;
import kd.scmc.ism.model.core.unsettle.UnSettleOperSplitter;

/**
 * 删除结算记录：删除没有生成结算单据的结算日志（结算失败、未匹配、无需生成）
 */
public class DeleteRecordOper implements IUnSettleOper {

	@Override
	public SettleOperResult doSettleOper(UnSettleOperSplitter spo) {
		Set<Long> recordLogIds = spo.getRecordLogIds();
		// Skips the call when there is nothing to delete.
		if (!recordLogIds.isEmpty()) {
			DeleteServiceHelper.delete("ism_settlelog", new QFilter("id", "in", recordLogIds).toArray());
		}
		return new SettleOperResult();
	}
}
