/*
 * Prices each paired settlement entry from its source order entry. The order entry is found
 * through the main bill entity, ID and entry ID. The component requires a mapped tax-inclusive or
 * tax-exclusive price field, a settlement currency, at least one price value and a passing
 * zero-price check. On success it writes the price, currency and unit and returns the priced IDs;
 * every failure is logged per model.
 */
package kd.scmc.ism.common.model.pricing.impl.price;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.assist.MainBillAssistant;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.PricingCheckUtils;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 组织间结算取价：来源订单（主单据）分录上的价格
 */
public class SrcOrderPricePricing extends AbstractPricePricing {

	public SrcOrderPricePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models,
			ISMRequestContext context) {
		// Only IDs of models that were fully priced are collected. The level model removes these
		// from later sources.
		Set<Long> ids = new HashSet<>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		MainBillAssistant billAssistant = getServiceContext().getBillAssistant();
		SettleBillMapCfg mapCfg = getServiceContext().getMapCfg();
		for (CoupleSettleBillEntriesModel model : models) {
			SettleBillEntryModel sourceOrderEntry = null;
			// Any exception from the lookup means no usable order entry. Its message becomes the
			// logged reason, and the model stays pending for the next source.
			try {
				sourceOrderEntry = PricingCheckUtils.getSourceOrderEntry(billAssistant,
						(String) model.getValue("mainbillentity"), (Long) model.getValue("mainbillid"),
						model.getMainEntryId());
			} catch (Exception e) {
				// 未找到来源订单分录
				logFailInfo(logHandler, model.getId(), pricingkey, e.getMessage());
				continue;
			}
			// Configuration is checked against the order entry's own bill entity type, because
			// different order types can map their fields differently.
			String taxPriceKey = mapCfg.getFieldKey(sourceOrderEntry.getBillEntityType(), "priceandtax");
			String priceKey = mapCfg.getFieldKey(sourceOrderEntry.getBillEntityType(), "price");
			// One mapped field is enough; only when both the tax-inclusive and the tax-exclusive
			// price are unmapped does this source fail.
			if (StringUtils.isEmpty(taxPriceKey) && StringUtils.isEmpty(priceKey)) {
				logFailInfo(logHandler, model.getId(), pricingkey, PricingLang.srcOrderPriceKeyNotConfig());
				continue;
			}
			DynamicObject orderCurrency = (DynamicObject) sourceOrderEntry.getValue("settlecy");
			BigDecimal taxprice = (BigDecimal) sourceOrderEntry.getValue("priceandtax");
			BigDecimal price = (BigDecimal) sourceOrderEntry.getValue("price");
			// A missing currency, or both prices null, is a failure. A single null price is
			// allowed and passed on to the zero check and the setter.
			if (orderCurrency == null || (price == null && taxprice == null)) {
				logFailInfo(logHandler, model.getId(), pricingkey, PricingLang.srcOrderPriceIsNull());
				continue;
			}
			// The zero-price check also covers logging; a false result just moves on to the next
			// model.
			if (!validateZeroPrice(pricingkey, logHandler, model, taxprice, price)) {
				continue;
			}
			DynamicObject unit = (DynamicObject) sourceOrderEntry.getValue("unit");
			// The currency and unit are passed as primary keys. The unit can be null here, since
			// only the currency was checked.
			setPriceAndLog(taxprice, price, DynamicObjectUtil.getPkValue(orderCurrency),
					DynamicObjectUtil.getPkValue(unit), model, logHandler, pricingkey);
			ids.add(model.getId());
		}
		return ids;
	}
}
