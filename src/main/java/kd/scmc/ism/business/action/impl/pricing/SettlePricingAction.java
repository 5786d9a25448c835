/*
 * Prices the entries of the request's supply-demand couples. It stops at once if an earlier action
 * marked the request as failed to find price rules. From couples that still need pricing it fills
 * in a missing settle currency and rate date, then collects the entries that still need pricing.
 * The settle price source level model and then the tax source level model process that same list.
 * Each model gets the value-to-name map of its combo field on the price rule. After each model
 * runs, the matching typed log from the pricing log handler is written out.
 */
package kd.scmc.ism.business.action.impl.pricing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.level.BasePriceLevelModel;
import kd.scmc.ism.common.model.level.SettlePriceSrcLevelModel;
import kd.scmc.ism.common.model.level.TaxSrcLevelModel;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.log.PricingTypeLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;

/**
 * 组织间结算取价行为：按取价规则分录的结算价来源取价，再按税率来源取税率
 */
public class SettlePricingAction extends AbstractPricingAction {

	@Override
	protected void doAction() {
		// 没有可用的取价规则时不再取价
		if (isPricingFail()) {
			log.info("组织间结算 未匹配到取价规则，不执行取价。");
			return;
		}
		List<CoupleSettleBillsModel> cpBillInfos = getReqContext().getSupDemBillInfos();
		// The capacity assumes about 16 entries per couple. This is only a sizing hint.
		List<CoupleSettleBillEntriesModel> cpBillEntries = new ArrayList<>(cpBillInfos.size() * 16);
		// Couples and entries already priced by an earlier action (couple bill, red bill) are
		// left out.
		for (CoupleSettleBillsModel cpBillModel : cpBillInfos) {
			if (!cpBillModel.isPricing()) {
				continue;
			}
			// Runs only for couples that will be priced, and before the level models run, so they
			// see a settle currency and rate date.
			initSettleInfo(cpBillModel);
			for (CoupleSettleBillEntriesModel cpEntry : cpBillModel.getEntries()) {
				if (cpEntry.isPricing()) {
					cpBillEntries.add(cpEntry);
				}
			}
		}
		// When every entry is already priced, no level model runs and nothing is logged.
		if (CommonUtils.collectionIsEmpty(cpBillEntries)) {
			return;
		}
		PricingLogHandler logHandler = getReqContext().getPricingLogHandler();
		// 取价格
		BasePriceLevelModel<CoupleSettleBillEntriesModel> settlePrice = new SettlePriceSrcLevelModel(
				getServiceContext());
		// The level model gets the value-to-name map of the price rule's settlesource combo field.
		settlePrice.initPricingKeyMap(this.getPricingKeyValue("settlesource"));
		settlePrice.bacthProcessing(getReqContext(), cpBillEntries);
		// The price level model writes to the "price" typed log, and that log is read here.
		PricingTypeLogHandler priceLog = logHandler.getTypeLogHandler("price");
		log.info("组织间结算 取价格：" + priceLog.getLogInfo());

		// 取税率，在取价格之后处理同一批分录
		BasePriceLevelModel<CoupleSettleBillEntriesModel> taxModel = new TaxSrcLevelModel(getServiceContext());
		// The same is done for the taxsource field, and the result is read from the "taxrate" log
		// below.
		taxModel.initPricingKeyMap(this.getPricingKeyValue("taxsource"));
		taxModel.bacthProcessing(getReqContext(), cpBillEntries);
		PricingTypeLogHandler taxRateLog = logHandler.getTypeLogHandler("taxrate");
		log.info("组织间结算 取税率：" + taxRateLog.getLogInfo());
	}

	/**
	 * 未定结算币别、汇率日期的配对，取结算单上的结算币别和汇率日期
	 */
	private void initSettleInfo(CoupleSettleBillsModel cpBillModel) {
		// Only fills values that are missing, so a currency or date set by an earlier action is
		// kept. A null settlecy gives a null id.
		Long settleCurrencyId = cpBillModel.getSettleCurrencyId();
		if (CommonUtils.idIsNull(settleCurrencyId)) {
			DynamicObject settleCurrency = (DynamicObject) cpBillModel.getValue("settlecy");
			cpBillModel.setSettleCurrencyId(DynamicObjectUtil.getPkValue(settleCurrency));
		}
		if (cpBillModel.getExRateDate() == null) {
			cpBillModel.setExRateDate((Date) cpBillModel.getValue("exratedate"));
		}
	}
}
