/*
 * Rejects source bills that already have settle logs in a generated state. It collects the source
 * bill ids, then runs one query for logs with those source ids whose create status is in
 * ALREADY_GENERATE_STATUS. Each matching log adds a failure. A status of all success or all saved
 * gives the fully generated reason, and any other returned status gives the partly generated
 * reason.
 */
package kd.scmc.ism.business.action.impl.vali;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 结算校验：源单已有生成结算单据的结算日志时不允许再次结算
 * <p>
 * 全部生成（A、E）与部分生成或生成中（B、W）分别记录失败原因
 * </p>
 */
public class ValidateSettleAction extends AbstractSettleAction {

	@Override
	protected boolean isSkipAction() {
		return super.isSkipAction() || CommonUtils.collectionIsEmpty(getReqContext().getSrcBillModels());
	}

	@Override
	protected void doAction() {
		Collection<SettleBillModel> srcBillModels = getReqContext().getSrcBillModels();
		// Ids are deduplicated, so each bill appears once in the in-filter.
		Set<Long> srcBillIds = new HashSet<>(srcBillModels.size());
		for (SettleBillModel billModel : srcBillModels) {
			srcBillIds.add(billModel.getId());
		}
		// Only the two fields needed for the decision are queried. Logs in any status outside
		// ALREADY_GENERATE_STATUS are never returned.
		DynamicObjectCollection logs = QueryServiceHelper.query(SettleLogConsts.DT, "sourceid, createstatus",
				new QFilter("sourceid", "in", srcBillIds)
						.and("createstatus", "in", SettleLogConsts.ALREADY_GENERATE_STATUS).toArray());
		for (DynamicObject logInfo : logs) {
			long srcBillId = logInfo.getLong("sourceid");
			String createStatus = logInfo.getString("createstatus");
			// A bill with several matching logs gets one failure for each log.
			if (SettleLogConsts.STATUS_ALL_SUCCESS.equals(createStatus)
					|| SettleLogConsts.STATUS_ALL_SAVE_SUCCESS.equals(createStatus)) {
				getReqContext().getOperResult().addFailInfo(srcBillId, ModelLang.alreadyGenerateSettleBill());
			} else {
				getReqContext().getOperResult().addFailInfo(srcBillId, ModelLang.alreadyGeneratePartSettleBill());
			}
		}
	}
}
