/*
 * For each coupled supplier/demand bill pair in the request, copies matched settlement parameters
 * onto the supplier-side and demand-side bill models and writes them back to the bills. It reads
 * the supplier-only and demand-only match results that were stored on the relation entry during
 * parameter matching. Each result is recorded against the target bill id via putMatchResult, then
 * applied with setParamToBillModel using "sup" or "dem", then written with writeToBill. A side is
 * skipped when its result did not match, the source bill model is null or that side's bill model
 * is null.
 */
package kd.scmc.ism.business.action.impl.param;

import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.SettleParamMatchUnit;
import kd.scmc.ism.model.relation.RelationEntryModel;

public class SettleParamValueSetAction extends AbstractSettleAction {
	@Override
	protected boolean isSkipAction() {
		// The action is skipped when there are no coupled supplier/demand bill infos to process.
		return super.isSkipAction() || CommonUtils.collectionIsEmpty(this.getReqContext().getSupDemBillInfos());
	}

	@Override
	protected void doAction() {

		for (CoupleSettleBillsModel cpModels : this.getReqContext().getSupDemBillInfos()) {
			// 获取来源单据
			SettleBillModel srcBillModel = cpModels.getSrcBillModel();

			RelationEntryModel entryModel = cpModels.getEntryModel();

			// The source bill is checked after isMatch, so a missing source bill skips both sides
			// without failing.
			MatchResult<SettleParamMatchUnit> supplierParamMU = entryModel.getSupplierParamMU();
			if (supplierParamMU.isMatch() && srcBillModel != null) {
				SettleParamMatchUnit matchedUnit = supplierParamMU.getMatchedUnit();
				SettleBillModel supBillModel = cpModels.getSupBillModel();
				if (supBillModel != null) {
					// The result is keyed by the supplier bill's id, so later steps can look up
					// which parameter applied to that bill.
					this.getReqContext().putMatchResult(supBillModel.getId(), supplierParamMU);
					// 写入信息供后续使用
					matchedUnit.setParamToBillModel(srcBillModel, supBillModel, "sup");
					// writeToBill runs after setParamToBillModel so the written bill carries the
					// parameters just set.
					supBillModel.writeToBill();
				}
			}

			MatchResult<SettleParamMatchUnit> demandParamMU = entryModel.getDemandParamMU();
			if (demandParamMU.isMatch() && srcBillModel != null) {
				SettleParamMatchUnit matchedUnit = demandParamMU.getMatchedUnit();
				SettleBillModel demBillModel = cpModels.getDemBillModel();
				if (demBillModel != null) {
					this.getReqContext().putMatchResult(demBillModel.getId(), demandParamMU);
					// 写入信息
					matchedUnit.setParamToBillModel(srcBillModel, demBillModel, "dem");
					demBillModel.writeToBill();
				}
			}
		}
	}

}
