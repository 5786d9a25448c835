/*
 * Loads full data packages for the requested bills that passed settle judgement and turns them
 * into source bill models. It goes through the request's bill ids one entity type at a time and
 * keeps only the ids that have a judge result. A type that has no settle bill mapping fails all of
 * its bills, with the type's display name in the reason. The other types are loaded in one call
 * each and added as models built with the mapping config.
 */
package kd.scmc.ism.business.action.impl.match;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.SettleJudgeMatchUnit;

/**
 * 构建源单模型：加载通过结算判定的单据，按结算单据映射构建源单模型并记入请求上下文
 */
public class BuildSrcBillModelAction extends AbstractSettleAction {

	@Override
	protected boolean isSkipAction() {
		// Only bills that matched a settle judge config are built.
		return super.isSkipAction() || CommonUtils.mapIsEmpty(getReqContext().getMatchUnits(SettleJudgeMatchUnit.class));
	}

	@Override
	protected void doAction() {
		ISMRequestContext reqContext = getReqContext();
		SettleBillMapCfg mapCfg = getServiceContext().getMapCfg();
		Map<Long, MatchResult<?>> judgeUnits = reqContext.getMatchUnits(SettleJudgeMatchUnit.class);
		for (Map.Entry<String, Set<Long>> entry : reqContext.getReqBillIds().entrySet()) {
			String billEntityType = entry.getKey();
			// The set is copied before retainAll, so the request's own id set is not changed. For
			// example, requested ids {1,2,3} and judged ids {2,3,9} leave {2,3}.
			Set<Long> billIds = new HashSet<>(entry.getValue());
			billIds.retainAll(judgeUnits.keySet());
			if (billIds.isEmpty()) {
				continue;
			}
			// The metadata is fetched before the mapping check because the failure reason needs
			// the type's display name.
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntityType);
			// A bill type without a settle bill mapping cannot be modelled, so its bills fail here.
			if (!mapCfg.isContain(billEntityType)) {
				String failReason = ModelLang.notConfigMapping(entityType.getDisplayName().getLocaleValue());
				for (Long billId : billIds) {
					reqContext.getOperResult().addFailInfo(billId, failReason);
				}
				continue;
			}
			// One load per entity type. Each loaded bill becomes one source model.
			DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(new Object[billIds.size()]),
					entityType);
			for (DynamicObject bill : bills) {
				reqContext.addSrcBillModel(SettleBillModel.build(bill, mapCfg));
			}
		}
	}
}
