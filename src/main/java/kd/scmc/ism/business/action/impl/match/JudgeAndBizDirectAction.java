/*
 * Adds business direction matching to the query-based settle judgement. afterJudge runs the
 * direction engine on the same plain bill model and stores a matched result under the bill's id.
 * getQueryFields adds the direction engine's filter fields, so one query per entity type serves
 * both engines.
 */
package kd.scmc.ism.business.action.impl.match;

import java.util.Set;

import kd.scmc.ism.business.action.impl.vali.SettleJudgeAction;
import kd.scmc.ism.model.bill.impl.PlainObjBillModel;
import kd.scmc.ism.model.match.engine.impl.BizDirectMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.BizDirectMatchUnit;

/**
 * 结算判定与业务方向判定：在结算判定之后，为同一单据匹配业务方向判定配置
 * <p>
 * 匹配到的业务方向单元按单据id记入请求上下文，供结算路径匹配和生单时取实际业务方向
 * </p>
 */
public class JudgeAndBizDirectAction extends SettleJudgeAction {

	@Override
	protected void afterJudge(PlainObjBillModel billModel) {
		BizDirectMatchEngine directEngine = getServiceContext().getService(BizDirectMatchEngine.class);
		// If the service context has no direction engine, nothing is matched and no fields are
		// added.
		if (directEngine == null) {
			return;
		}
		MatchResult<BizDirectMatchUnit> directResult = directEngine.doMatch(MatchArgs.buildMatch(billModel));
		// A bill without a direction keeps no result; relation matching then reports it.
		if (directResult.isMatch()) {
			getReqContext().putMatchResult(billModel.getId(), directResult);
		}
	}

	/**
	 * 查询字段加上该单据类型业务方向判定条件中的字段
	 */
	@Override
	protected Set<String> getQueryFields(String billEntityType) {
		// The parent returns a new mutable set, so adding direction fields does not change the
		// judge engine's own field sets.
		Set<String> fields = super.getQueryFields(billEntityType);
		BizDirectMatchEngine directEngine = getServiceContext().getService(BizDirectMatchEngine.class);
		if (directEngine == null) {
			return fields;
		}
		// For example, judge fields {a,b} and direction fields {b,c} give one query for {a,b,c}.
		Set<String> directFields = directEngine.getAllFilterField().get(billEntityType);
		if (directFields != null) {
			fields.addAll(directFields);
		}
		return fields;
	}
}
