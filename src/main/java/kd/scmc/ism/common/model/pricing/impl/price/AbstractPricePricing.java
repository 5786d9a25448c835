/*
 * Base for schemes that fill in a unit price on a settlement entry couple. The setPriceAndLog
 * overloads narrow down to one method, which writes price, tax price, currency and unit onto the
 * couple, attaches a PricingInfo carrying the rule pricing key and logs the outcome.
 * validateZeroPrice lets subclasses reject zero results unless the price rule allows them.
 */
package kd.scmc.ism.common.model.pricing.impl.price;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricing.impl.AbstractPricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractPricePricing extends AbstractPricing<CoupleSettleBillEntriesModel> {

	/**
	 * Set through setPricingKey and copied into each PricingInfo; it is distinct from the
	 * pricingkey argument, which is used only in log entries.
	 */
	private String rulePricingKey;

	public void setPricingKey(String pricingKey) {
		this.rulePricingKey = pricingKey;
	}

	protected String getPricingKey() {
		return rulePricingKey;
	}
	
	@SdkDeprecated
	public AbstractPricePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	

	/**处理取价结果,写入单价、币别、计价单位并记录日志**/
	protected void setPriceAndLog(BigDecimal price, DynamicObject currency, CoupleSettleBillEntriesModel model, PricingLogHandler logHandler, String pricingkey) {
		setPriceAndLog(price, DynamicObjectUtil.getPkValue(currency).longValue(), model, logHandler, pricingkey);
	}
	/**
	 * Single-price form: the same value is written as both price and tax price.
	 */
	protected void setPriceAndLog(BigDecimal price, long currencyId, CoupleSettleBillEntriesModel model, PricingLogHandler logHandler, String pricingkey) {
		setPriceAndLog(price, price, currencyId, model, logHandler, pricingkey);
	}
	
	protected void setPriceAndLog(BigDecimal taxprice, BigDecimal price, long currencyId, CoupleSettleBillEntriesModel model, PricingLogHandler logHandler, String pricingkey) {
		setPriceAndLog(taxprice, price, currencyId,0, model, logHandler, pricingkey);
	}
	/**
	 * A null model is skipped with no log. When only one of the two prices is null it takes the
	 * other's value, so tax price 113 with price null stores 113 for both. The success log records
	 * the price, not the tax price.
	 */
	protected void setPriceAndLog(BigDecimal taxprice, BigDecimal price, long currencyId,long unitId, CoupleSettleBillEntriesModel model, PricingLogHandler logHandler, String pricingkey) {
		if (model == null) {
			return;
		}
		if (taxprice == null && price == null) {
			logHandler.logFailInfo("price", model.getId(), pricingkey, PricingLang.priceIsNull());
			return;
		}
		if (taxprice == null) {
			taxprice = price;
		}
		if (price == null) {
			price = taxprice;
		}
		model.setPriceUnit(unitId);
		model.setRePrice(price);
		model.setRePriceWithTax(taxprice);
		model.setPriceCurrencyId(currencyId);

		PricingInfo pricingInfo = PricingInfo.create(rulePricingKey, currencyId,unitId, price, taxprice);
		model.setPricingInfo(pricingInfo);

			
		logHandler.logSuccessInfo("price", model.getId(), pricingkey, price);
	}

	@Override
	public String getPricingType() {
		return "price";
	}

	protected boolean validateZeroPrice(String pricingkey, PricingLogHandler logHandler, CoupleSettleBillEntriesModel model, BigDecimal taxprice, BigDecimal price) {
		// Rejects only when the rule's pricezero flag is off and both prices are null or zero.
		// compareTo treats 0.00 as zero, so tax price 0 with price null fails but tax price 0 with
		// price 5 passes.
		boolean isPriceZero = model.getPriceRuleEntryObj().getBoolean("pricezero");
		if (!isPriceZero && (taxprice == null || taxprice.compareTo(BigDecimal.ZERO) == 0) && (price == null || price.compareTo(BigDecimal.ZERO) == 0)) {
			String  failReason = PricingLang.priceIsZero();
			logFailInfo(logHandler, model.getId(), pricingkey, failReason);
			return false;
		}
		return true;
	}

}
