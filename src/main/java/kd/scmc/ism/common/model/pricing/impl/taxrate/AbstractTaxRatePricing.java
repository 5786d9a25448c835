/*
 * Provides the base for tax rate components, all reported under pricing type "taxrate".
 * setTaxRateAndLog is the single place where a subclass writes the found rate to the model and
 * records success, so storing and logging stay together.
 */
package kd.scmc.ism.common.model.pricing.impl.taxrate;

import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.pricing.impl.AbstractPricing;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/**
 * 组织间结算取税率组件基类，取价类型为 "taxrate"
 * <p>
 * 子类（含自定义取税率插件）须有参数为 ISMServiceContext 的公共构造器
 * </p>
 */
public abstract class AbstractTaxRatePricing extends AbstractPricing<CoupleSettleBillEntriesModel> {

	public AbstractTaxRatePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	protected void setTaxRateAndLog(long taxrateId, CoupleSettleBillEntriesModel model, PricingLogHandler logHandler,
			String pricingkey) {
		// The rate is stored by ID on the model. The same ID is passed as the logged success
		// value.
		model.setTaxRateId(taxrateId);
		logHandler.logSuccessInfo("taxrate", model.getId(), pricingkey, taxrateId);
	}

	@Override
	public String getPricingType() {
		return "taxrate";
	}
}
