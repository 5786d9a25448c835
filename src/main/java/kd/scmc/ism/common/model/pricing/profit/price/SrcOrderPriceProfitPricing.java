/*
 * Prices profit bill entries from the sales order entry that their main bill fields point to. For
 * each entry it finds that order entry through the service context's bill assistant. It then
 * checks that the settlement mapping has a price field for the order's entity type, and reads the
 * currency, tax-inclusive price and price. If a zero-price check passes, it writes these values,
 * with the order's unit, onto the entry. Every failure is logged under the pricing key and the
 * loop moves on, so the returned set holds only the unique ids of priced entries.
 */
package kd.scmc.ism.common.model.pricing.profit.price;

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
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * @Description 从来源销售订单取价
 */
public class SrcOrderPriceProfitPricing extends AbstractPriceProfitPricing {

	public SrcOrderPriceProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillEntryModel> models,
								   ISMRequestContext context) {
		// Holds the unique ids of entries that got a price; it is presized to the input count
		// because at most every entry succeeds.
		Set<Long> ids = new HashSet<>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		MainBillAssistant billAssistant = this.getServiceContext().getBillAssistant();
		SettleBillMapCfg mapCfg = this.getServiceContext().getMapCfg();

		for (ProfitBillEntryModel model : models) {
			long uniqueId = model.getUniqueId();
			String mainbillentity = (String) model.getValue("mainbillentity");
			Long mianbillId = (Long) model.getValue("mainbillid");
			Long mianEntryId = (Long) model.getValue("mainbillentryid");
			SettleBillEntryModel sourceOrderEntry = null;
			try {
				// Any exception from the lookup, such as no order entry matching the main bill
				// references, becomes a logged failure that carries the exception message, so one
				// bad entry does not stop the batch.
				sourceOrderEntry = PricingCheckUtils.getSourceOrderEntry(billAssistant, mainbillentity, mianbillId,
						mianEntryId);
			} catch (Exception e) {
				// model未找到销售订单分录
				logFailInfo(logHandler, uniqueId, pricingkey, e.getMessage());
				continue;
			}

			String taxPriceKey = mapCfg.getFieldKey(sourceOrderEntry.getBillEntityType(), "priceandtax");
			String priceKey = mapCfg.getFieldKey(sourceOrderEntry.getBillEntityType(), "price");
			// Fails only when both mapped keys are empty; one configured price field is enough to
			// go on.
			if (StringUtils.isEmpty(taxPriceKey) && StringUtils.isEmpty(priceKey)) {
				// 销售订单单据的价格字段没有配置
				String failReason = PricingLang.srcOrderPriceKeyNotConfig();
				logFailInfo(logHandler, uniqueId, pricingkey, failReason);
				continue;
			}

			DynamicObject orderCurrency = (DynamicObject) sourceOrderEntry.getValue("settlecy");
			BigDecimal taxprice = (BigDecimal) sourceOrderEntry.getValue("priceandtax");
			BigDecimal price = (BigDecimal) sourceOrderEntry.getValue("price");
			// 如果没有价格,那么失败
			if (orderCurrency == null || (price == null && taxprice == null)) {
				// 销售订单分录价格字段值为空
				String failReason = PricingLang.srcOrderPriceIsNull();
				logFailInfo(logHandler, uniqueId, pricingkey, failReason);
				continue;
			}

			 // 检查价格是否为0
			 if (validateZeroPrice(pricingkey, logHandler,
			 model, taxprice, price)){

			DynamicObject unit = (DynamicObject) sourceOrderEntry.getValue("unit");
			setPriceAndLog(taxprice, price, DynamicObjectUtil.getPkValue(orderCurrency),
					DynamicObjectUtil.getPkValue(unit), model, logHandler, pricingkey);
			// Only entries for which validateZeroPrice returned true reach this point; a false
			// result leaves the entry out of the returned set.
			ids.add(uniqueId);
			 }
		}
		return ids;
	}
}
