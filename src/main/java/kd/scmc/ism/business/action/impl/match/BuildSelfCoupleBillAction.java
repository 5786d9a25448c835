/*
 * For each source bill that has a judge result, builds a supply-demand couple in which the bill
 * itself is the source. The supplier and demand orgs come from getSupplierAndDemand. A pair with a
 * missing org, or with the same org on both sides, is recorded as not needing settlement. Valid
 * couples are added to the request's supply-demand list, which the later pricing actions read.
 */
package kd.scmc.ism.business.action.impl.match;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.SettleJudgeMatchUnit;

/**
 * 构建单据自身的供需配对模型：单据既是源单也是供应方单据，供需组织取自匹配到的判定配置
 * <p>
 * 供单据取价使用，取价结果回写至单据自身
 * </p>
 */
public class BuildSelfCoupleBillAction extends AbstractSettleAction {

	@Override
	protected boolean isSkipAction() {
		// Skipped when no bill matched a judge config, since each couple depends on a judge unit.
		return super.isSkipAction() || CommonUtils.mapIsEmpty(getReqContext().getMatchUnits(SettleJudgeMatchUnit.class));
	}

	@Override
	protected void doAction() {
		Map<Long, MatchResult<?>> judgeUnits = getReqContext().getMatchUnits(SettleJudgeMatchUnit.class);
		for (SettleBillModel billModel : getReqContext().getSrcBillModels()) {
			long billId = billModel.getId();
			MatchResult<?> judgeResult = judgeUnits.get(billId);
			// A bill without a judge result was already handled by the judge step, so it is
			// skipped here without adding a new failure.
			if (judgeResult == null) {
				continue;
			}
			// The results are fetched by SettleJudgeMatchUnit, so the matched unit can be cast to
			// that type.
			SettleJudgeMatchUnit judgeUnit = (SettleJudgeMatchUnit) judgeResult.getMatchedUnit();
			DynamicObject[] supAndDem = getSupplierAndDemand(billModel, judgeUnit);
			Long supplierId = DynamicObjectUtil.getPkValue(supAndDem[0]);
			Long demandId = DynamicObjectUtil.getPkValue(supAndDem[1]);
			// Supplier and demand are both required and must differ, as in relation matching.
			if (CommonUtils.idIsNull(supplierId) || CommonUtils.idIsNull(demandId) || supplierId.equals(demandId)) {
				getReqContext().getOperResult().addFailInfo(billId, ModelLang.notNeedSettle());
				continue;
			}
			// The second argument is null and the source model is then set to the bill itself, so
			// pricing results are written back to the same bill.
			CoupleSettleBillsModel cpModel = CoupleSettleBillsModel.build(billModel, null);
			cpModel.setSrcBillModel(billModel);
			cpModel.setSupplierId(supplierId);
			cpModel.setDemandId(demandId);
			getReqContext().addSupDemBillInfo(cpModel);
		}
	}

	/**
	 * 按判定配置取供需组织：配置了供需字段时取单据上的供需组织（分录字段取首行），否则取单据上结算路径的供需组织
	 *
	 * @return [供应组织, 需求组织]
	 */
	private DynamicObject[] getSupplierAndDemand(SettleBillModel billModel, SettleJudgeMatchUnit judgeUnit) {
		// Tries the sources in this order. First the configured supplier and demand fields, whose
		// pair is returned only when checkIsNotOrg reports false. Then the settle relation field,
		// which gives its settleorg and owner. If neither gives a pair, it returns two nulls,
		// which the caller turns into a failure.
		DynamicObject billObj = billModel.getObj();
		List<SettleBillEntryModel> entries = billModel.getEntries();
		// Entry-level fields are read from the first entry only. A bill with no entries passes
		// null for the entry.
		DynamicObject entryObj = entries.isEmpty() ? null : entries.get(0).getObj();
		if (judgeUnit.isConfigSupAndDem()) {
			DynamicObject supplier = DynamicObjectUtil.getObject(billObj, entryObj, judgeUnit.getSettleOrgKey());
			DynamicObject demand = DynamicObjectUtil.getObject(billObj, entryObj, judgeUnit.getOwnerOrgKey());
			if (!DynamicObjectUtil.checkIsNotOrg(supplier, demand)) {
				return new DynamicObject[] { supplier, demand };
			}
		}
		if (judgeUnit.isConfigSettleRelation()) {
			DynamicObject relation = DynamicObjectUtil.getObject(billObj, entryObj, judgeUnit.getSettleRelationKey());
			if (relation != null) {
				return new DynamicObject[] { relation.getDynamicObject("settleorg"), relation.getDynamicObject("owner") };
			}
		}
		return new DynamicObject[2];
	}
}
