/*
 * Runs settle judgement directly on the full data packages of the source bill models already in
 * the request context. Each bill is wrapped as a plain data-package model and matched against the
 * judge engine. A match is stored under the bill's id, and a miss goes to onNotMatch. afterJudge
 * then runs for every bill. Subclasses can override the two hooks to change how misses are
 * reported or to add further matching.
 */
package kd.scmc.ism.business.action.impl.match;

import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.PlainDynaObjBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.match.engine.impl.SettleJudgeMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.SettleJudgeMatchUnit;

/**
 * 单据数据包的结算判定：请求上下文中已有源单模型（完整的单据数据包），直接按数据包匹配判定配置
 */
public class DynaObjJudgeMatchAction extends AbstractSettleAction {

	/**
	 * Set on first use by getJudgeEngine and then reused for the life of this action instance.
	 */
	private SettleJudgeMatchEngine judgeEngine;

	@Override
	protected boolean isSkipAction() {
		return super.isSkipAction() || CommonUtils.collectionIsEmpty(getReqContext().getSrcBillModels());
	}

	@Override
	protected void doAction() {
		for (SettleBillModel billModel : getReqContext().getSrcBillModels()) {
			PlainDynaObjBillModel objModel = new PlainDynaObjBillModel(billModel.getObj());
			MatchResult<SettleJudgeMatchUnit> judgeResult = getJudgeEngine().doMatch(MatchArgs.buildMatch(objModel));
			if (judgeResult.isMatch()) {
				getReqContext().putMatchResult(billModel.getId(), judgeResult);
			} else {
				onNotMatch(billModel);
			}
			// Called whether or not the bill matched, so overrides must handle both cases.
			afterJudge(billModel, objModel);
		}
	}

	/**
	 * 未匹配到判定配置：记录失败信息
	 */
	protected void onNotMatch(SettleBillModel billModel) {
		// This is the default. Subclasses may override it to log without failing the bill.
		getReqContext().getOperResult().addFailInfo(billModel.getId(), ModelLang.noMatchedJudgementCfg());
	}

	/**
	 * 判定后的处理，默认无
	 */
	protected void afterJudge(SettleBillModel billModel, PlainDynaObjBillModel objModel) {
	}

	/**
	 * Uses the shared engine from the service context when there is one. Otherwise it builds one.
	 * The result is cached, so the lookup or build happens only once.
	 */
	protected SettleJudgeMatchEngine getJudgeEngine() {
		if (judgeEngine == null) {
			judgeEngine = getServiceContext().getService(SettleJudgeMatchEngine.class);
			if (judgeEngine == null) {
				judgeEngine = SettleJudgeMatchEngine.build();
			}
		}
		return judgeEngine;
	}
}
