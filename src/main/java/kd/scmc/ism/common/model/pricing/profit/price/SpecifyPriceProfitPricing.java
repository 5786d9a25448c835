/*
 * Prices each entry with the fixed price from its matched price-rule entry, in the bill's settle
 * currency.
 */
package kd.scmc.ism.common.model.pricing.profit.price;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;

/**
 * 结算定价策略中获取结算价
 */
public class SpecifyPriceProfitPricing extends AbstractPriceProfitPricing {

  public SpecifyPriceProfitPricing(ISMServiceContext serviceContext) {
    super(serviceContext);
  }

  /**
   * The rule's single price is passed as both the tax and non-tax price to the zero-price check.
   * Entries that the check rejects are left out of the returned ids.
   */
  @Override
  public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillEntryModel> models,
      ISMRequestContext context) {
    Set<Long> ids = new HashSet<>(models.size());
    PricingLogHandler logHandler = context.getPricingLogHandler();

    for (ProfitBillEntryModel model : models) {
      DynamicObject priceRuleEntryObj = model.getPriceRuleEntryObj();
      BigDecimal price = priceRuleEntryObj.getBigDecimal("price");

      // 校验是否是报价为零，判断是不是接受取0单价
      if (validateZeroPrice(pricingkey, logHandler, model, price, price)) {
        // This overload passes no unit, only the price and the bill's settle currency.
        setPriceAndLog(price, model.getBillModel().getSettleCurrencyId(), model, logHandler,
                pricingkey);
        ids.add(model.getUniqueId());
      }
    }
    return ids;
  }

}
