/*
 * Uses the data-package judge in the settle check. It overrides the no-match case so that it only
 * logs and records no failure. After each judge it also matches the business direction engine and
 * stores a matched direction result under the bill's id.
 */
package kd.scmc.ism.business.action.impl.check;

import kd.scmc.ism.business.action.impl.match.DynaObjJudgeMatchAction;
import kd.scmc.ism.model.bill.impl.PlainDynaObjBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.match.engine.impl.BizDirectMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.BizDirectMatchUnit;

/**
 * 结算检查的判定：对传入的单据数据包做结算判定和业务方向判定
 * <p>
 * 未匹配到判定配置的单据不在这里记失败，随后的结算路径匹配将其记为无需结算
 * </p>
 */
public class SettleJudgeCheckAction extends DynaObjJudgeMatchAction {

	@Override
	protected void onNotMatch(SettleBillModel billModel) {
		log.info("组织间结算检查：单据没有匹配的判定配置【" + billModel.getId() + "】");
	}

	@Override
	protected void afterJudge(SettleBillModel billModel, PlainDynaObjBillModel objModel) {
		BizDirectMatchEngine directEngine = getServiceContext().getService(BizDirectMatchEngine.class);
		// If the service context has no direction engine, direction matching is skipped.
		if (directEngine == null) {
			return;
		}
		// The base doAction calls afterJudge for matched and unmatched bills alike, so direction
		// matching runs even when no judge config matched.
		MatchResult<BizDirectMatchUnit> directResult = directEngine.doMatch(MatchArgs.buildMatch(objModel));
		if (directResult.isMatch()) {
			getReqContext().putMatchResult(billModel.getId(), directResult);
		}
	}
}
