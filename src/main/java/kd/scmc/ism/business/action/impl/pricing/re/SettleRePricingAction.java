/*
 * Reprices grouped settlement entries by first collecting every entry flagged for repricing under
 * a bill that is also flagged. It then runs two pricing level models over the same list in order.
 * The first fills settlement prices using the "settlesource" pricing keys, and the second fills
 * tax rates using the "taxsource" keys. After each step it logs that step's result from the
 * request's pricing log handler.
 */
package kd.scmc.ism.business.action.impl.pricing.re;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ism.business.action.impl.pricing.SettlePricingAction;
import kd.scmc.ism.common.model.level.BasePriceLevelModel;
import kd.scmc.ism.common.model.level.SettlePriceSrcLevelModel;
import kd.scmc.ism.common.model.level.TaxSrcLevelModel;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.log.PricingTypeLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;

/**
 * 结算重新定价行为
 * 
 */
public class SettleRePricingAction extends SettlePricingAction {

	@Override
	protected void doAction() {
		
		final List<CoupleSettleBillsModel> cpBillInfos = this.getReqContext().getSupDemBillInfos();
		// Capacity assumes about 16 entries per bill; the list still grows if there are more.
		final List<CoupleSettleBillEntriesModel> cpBillEntries = new ArrayList<>(cpBillInfos.size() * 16);
		for (CoupleSettleBillsModel cpBillModel : cpBillInfos) {
			if (!cpBillModel.isNeedReprice()) {
                continue;
            }
			for (CoupleSettleBillEntriesModel cpEntry : cpBillModel.getEntries()) {
				if (!cpEntry.isNeedReprice()) {
					continue;
				}
				cpBillEntries.add(cpEntry);
			}
		}
		final PricingLogHandler logHandler = this.getReqContext().getPricingLogHandler();
		// When no entry qualifies, neither model runs and nothing is logged.
		if (CommonUtils.collectionIsNotEmpty(cpBillEntries)) {
			BasePriceLevelModel<CoupleSettleBillEntriesModel> settlePrice = new SettlePriceSrcLevelModel(
					this.getServiceContext());
			settlePrice.initPricingKeyMap(this.getPricingKeyValue("settlesource"));
			settlePrice.bacthProcessing(this.getReqContext(), cpBillEntries);
			PricingTypeLogHandler priceLog = logHandler.getTypeLogHandler("price");
			log.info("组织间结算 取价格："+priceLog.getLogInfo());

			// The tax model runs after the price model on the same entry objects, so it sees any
			// values the price step set.
			BasePriceLevelModel<CoupleSettleBillEntriesModel> taxModel = new TaxSrcLevelModel(this.getServiceContext());
			taxModel.initPricingKeyMap(this.getPricingKeyValue("taxsource"));
			taxModel.bacthProcessing(this.getReqContext(), cpBillEntries);
			PricingTypeLogHandler taxRateLog = logHandler.getTypeLogHandler("taxrate");
			log.info("组织间结算 取税率："+taxRateLog.getLogInfo());
		}
	}

}
