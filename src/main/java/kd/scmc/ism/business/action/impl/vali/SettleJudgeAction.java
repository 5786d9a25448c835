/*
 * Judges the requested bills against the settle judge configs without loading full data packages.
 * For each entity type it queries only the id and the fields used in that type's judge conditions.
 * Each bill is judged once, on its first returned row. A match is stored under the bill's id, and
 * a miss is logged and recorded as a failure. Subclasses can extend the query fields and add work
 * after each judge through afterJudge.
 */
package kd.scmc.ism.business.action.impl.vali;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.PlainObjBillModel;
import kd.scmc.ism.model.match.engine.impl.SettleJudgeMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.SettleJudgeMatchUnit;

/**
 * 结算判定：按请求的单据查询判定条件中的字段，匹配组织间结算判定配置
 * <p>
 * 匹配到的判定单元按单据id记入请求上下文；未匹配到的单据记录失败信息
 * </p>
 */
public class SettleJudgeAction extends AbstractSettleAction {

	/**
	 * Set on first use by getJudgeEngine and then reused for the life of this action instance.
	 */
	private SettleJudgeMatchEngine judgeEngine;

	@Override
	protected boolean isSkipAction() {
		return super.isSkipAction() || CommonUtils.mapIsEmpty(getReqContext().getReqBillIds());
	}

	@Override
	protected void doAction() {
		ISMRequestContext reqContext = getReqContext();
		for (Map.Entry<String, Set<Long>> entry : reqContext.getReqBillIds().entrySet()) {
			String billEntityType = entry.getKey();
			Set<Long> billIds = entry.getValue();
			// Types with no ids are skipped, so no query is built from an empty id list.
			if (CommonUtils.collectionIsEmpty(billIds)) {
				continue;
			}
			Set<String> fields = getQueryFields(billEntityType);
			// id is always added, because the bill models are keyed by it.
			fields.add("id");
			// Null and empty names are removed from the configured fields before they are joined
			// into the select list.
			fields.remove(null);
			fields.remove("");
			DynamicObjectCollection billInfoObjs = QueryServiceHelper.query(billEntityType,
					CommonUtils.transToStr(fields), new QFilter("id", "in", billIds).toArray());
			for (DynamicObject billInfoObj : billInfoObjs) {
				PlainObjBillModel billModel = new PlainObjBillModel(billInfoObj, billEntityType);
				// Entry fields give one row per entry; a bill is judged on its first row only.
				if (reqContext.getSrcPlainObjModels(billModel.getId()) != null) {
					continue;
				}
				// The model is added before judging, so later rows for the same bill find it and
				// are skipped. Each bill is therefore judged and failed at most once.
				reqContext.addSrcPlainObj(billModel);
				doJudge(billModel);
			}
		}
	}

	/**
	 * 执行结算判定，并交由子类做后续的判定
	 */
	private void doJudge(PlainObjBillModel billModel) {
		// afterJudge runs for matched and unmatched bills alike.
		MatchResult<SettleJudgeMatchUnit> judgeResult = getJudgeEngine().doMatch(MatchArgs.buildMatch(billModel));
		if (judgeResult.isMatch()) {
			getReqContext().putMatchResult(billModel.getId(), judgeResult);
		} else {
			log.info("组织间结算：单据没有匹配的判定配置【" + billModel.getId() + "】");
			getReqContext().getOperResult().addFailInfo(billModel.getId(), ModelLang.noMatchedJudgementCfg());
		}
		afterJudge(billModel);
	}

	/**
	 * 判定后的处理，默认无
	 */
	protected void afterJudge(PlainObjBillModel billModel) {
	}

	/**
	 * 返回需要查询的单据字段（可修改的新集合）
	 */
	protected Set<String> getQueryFields(String billEntityType) {
		// An entity type with no judge config has no fields, so only id is queried.
		Set<String> fields = new HashSet<>(16);
		Set<String> judgeFields = getJudgeEngine().getAllFilterField().get(billEntityType);
		if (judgeFields != null) {
			fields.addAll(judgeFields);
		}
		return fields;
	}

	/**
	 * 判定引擎取自服务上下文，服务上下文中没有时按全部启用的判定配置构建
	 */
	protected SettleJudgeMatchEngine getJudgeEngine() {
		// The engine is cached, so the service lookup or build happens only once per action
		// instance.
		if (judgeEngine == null) {
			judgeEngine = getServiceContext().getService(SettleJudgeMatchEngine.class);
			if (judgeEngine == null) {
				judgeEngine = SettleJudgeMatchEngine.build();
			}
		}
		return judgeEngine;
	}
}
