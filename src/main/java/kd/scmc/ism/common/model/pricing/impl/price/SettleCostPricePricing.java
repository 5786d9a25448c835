/*
 * Prices each settle bill entry from its settle cost quote, read through the settle cost
 * assistant. The assistant preloads the whole batch first, and then each entry must give both a
 * price and a settlement currency. An entry missing either is logged with the assistant's own
 * failure reason, or with the generic price failure text when that reason is empty, and is
 * skipped. Entries that pass the zero-price check get their price, currency and unit written and
 * logged and are flagged as cost-priced, and only their ids are returned.
 */
package kd.scmc.ism.common.model.pricing.impl.price;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.assist.SettleCostAsisstant;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/**
 * 取结算成本单价。
 *
 */
public class SettleCostPricePricing extends AbstractPricePricing {

	public SettleCostPricePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models,
			ISMRequestContext context) {
		Set<Long> ids = new HashSet<Long>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		SettleCostAsisstant scAssistant = getServiceContext().getSettleCostAssistant();
		// Runs once for the whole collection, before any per-entry getQuoteValue call in the loop.
		scAssistant.preLoad(models);// 强制预加载
		for (CoupleSettleBillEntriesModel entryModel : models) {
			BigDecimal price = (BigDecimal) scAssistant.getQuoteValue(entryModel, "price");
			Long currencyId = (Long) scAssistant.getQuoteValue(entryModel, "settlecy");

			if (price == null || currencyId == null) {// 未取到报价单或者报价单金额字段没值；
				String failInfo = scAssistant.getFailInfo(entryModel);
				if (StringUtils.isEmpty(failInfo)) {
					failInfo = PricingLang.priceFail();
				}
				logFailInfo(logHandler, entryModel.getId(), pricingkey, failInfo);
				continue;
			}
			// 为0的情况
			if (!validateZeroPrice(pricingkey, logHandler, entryModel, price, price)) {
				continue;
			}

			Long unitId = scAssistant.getQuoteValue(entryModel, "unit", 0L);
			// The quote has a single price, so it is passed as both the price and the tax price,
			// here and in the zero-price check above.
			setPriceAndLog(price, price, currencyId, unitId, entryModel, logHandler, pricingkey);
			entryModel.setCostPrice(true);
			// 取价成功
			ids.add(entryModel.getId());
		}
		return ids;
	}
}
