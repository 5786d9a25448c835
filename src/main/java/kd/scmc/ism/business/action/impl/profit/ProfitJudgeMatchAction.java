/*
 * Matches each requested bill against profit-centre judge configurations, but only when profit
 * settlement is enabled in the request parameters. For each entity type that has judge
 * configuration, the bills' filter fields plus id are read in one query, each row is wrapped in a
 * plain bill model and run through the match engine. Matches are stored in the request context by
 * bill id; misses become fail info and are summed up in a single info log.
 */
package kd.scmc.ism.business.action.impl.profit;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.errocode.ISMErrorCode;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.impl.PlainObjBillModel;
import kd.scmc.ism.model.match.engine.impl.ProfitJudgeMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.ProfitJudgeMatchUnit;

/**
 * 利润中心判定配置匹配
 *
 */
public class ProfitJudgeMatchAction extends AbstractSettleAction {

	public static final String PROFIT_SETTLE = "ism_profit_settle";

	@Override
	protected boolean isSkipAction() {
		// The action is skipped when the parent skips it or profit settlement is off;
		// enableProfitSettle logs the latter case.
		return super.isSkipAction() || !enableProfitSettle();
	}

	@Override
	protected void doAction() {
		ISMRequestContext reqContext = getReqContext();
		Map<String, Set<Long>> reqBillIds = reqContext.getReqBillIds();
		// One engine serves all entity types; its filter fields also decide which columns are
		// queried.
		ProfitJudgeMatchEngine matchEngine = ProfitJudgeMatchEngine.build();
		//记录一个提醒信息
		StringBuilder info = new StringBuilder();
		for (Map.Entry<String, Set<Long>> entry : reqBillIds.entrySet()) {
			String billEntityType = entry.getKey();
			// Entity types without judge configuration are passed over without recording any
			// failure.
			if(matchEngine.hasNoJudge(billEntityType)) {
				continue;
			}
			Set<Long> billIds = entry.getValue();
			// 这里查询查询字段
			DynamicObjectCollection billInfoObjs = queryBillInfos(matchEngine, billEntityType, billIds);
			for (DynamicObject billInfoObj : billInfoObjs) {
				PlainObjBillModel billModel = new PlainObjBillModel(billInfoObj, billEntityType);
				// 调用匹配组件进行匹配
				MatchArgs matchArgs = MatchArgs.buildMatch(billModel);
				MatchResult<ProfitJudgeMatchUnit> doSJMatch = matchEngine.doMatch(matchArgs);
				if (!doSJMatch.isMatch()) {
					// 未匹配到判定配置，记录失败信息
					reqContext.getOperResult().addFailInfo(billModel.getId(), ISMErrorCode.notMatchJudge());
					// A message is appended for each unmatched bill, so one entity type can appear
					// several times in the log.
					info.append(ResManager.loadKDString("实体“{0}”没有匹配的利润中心判定配置，请检查配置是否正确。", "NoSettleBillMapping", "scmc-ism-form", billEntityType));
					continue;
				}
				reqContext.putMatchResult(billModel.getId(), doSJMatch);
			}
		}
		if (info.length() > 0) {
			log.info(info.toString());
		}
	}

	private DynamicObjectCollection queryBillInfos(ProfitJudgeMatchEngine matchEngine, String billEntityType,
			Set<Long> billIds) {
		// 此处查询查询字段
		Set<String> allDimField = getAllQueryFields(matchEngine, billEntityType);
		// The id is always selected so the bill model can key results and failures, even when the
		// filter fields leave it out; the set avoids a duplicate column.
		allDimField.add("id");
		String selectFields = CommonUtils.transToStr(allDimField);
		DynamicObjectCollection billInfoObjs = QueryServiceHelper.query(billEntityType, selectFields,
				new QFilter("id", "in", billIds).toArray());
		return billInfoObjs;
	}

	protected Set<String> getAllQueryFields(ProfitJudgeMatchEngine matchEngine, String billEntityType) {
		Set<String> srcBillQueryField = new HashSet<>(16);
		// The match engine's filter fields for this entity type; when they are empty only the id
		// column is queried.
		Set<String> sjfields = matchEngine.getAllFilterField().get(billEntityType);
		if (CommonUtils.collectionIsNotEmpty(sjfields)) {
			srcBillQueryField.addAll(sjfields);
		}
		return srcBillQueryField;
	}

	private boolean enableProfitSettle() {
		boolean profitSettle = getReqContext().getParamManager().isProfitSettle();
		if(!profitSettle) {
			log.info("未启用利润中心组织间结算");
		}
		return profitSettle;
	}
}
