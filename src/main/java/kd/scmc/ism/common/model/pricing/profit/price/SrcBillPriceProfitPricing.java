/*
 * Prices each entry from the price fields already on its source business bill. An entry is used
 * only when the mapping config names a price field for its bill type and the bill holds a value
 * for it.
 */
package kd.scmc.ism.common.model.pricing.profit.price;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 从原始业务单据中获取结算价
 */
public class SrcBillPriceProfitPricing extends AbstractPriceProfitPricing {

  public SrcBillPriceProfitPricing(ISMServiceContext serviceContext) {
    super(serviceContext);
  }

  @Override
  public Set<Long> handlePricing(String pricingKey, Collection<ProfitBillEntryModel> models,
      ISMRequestContext context) {

    // Holds the uniqueIds of the entries that got a price. Failing entries are logged and skipped,
    // so the other entries are still priced.
    Set<Long> ids = new HashSet<>(models.size());
    PricingLogHandler logHandler = context.getPricingLogHandler();

    SettleBillMapCfg mapCfg = getServiceContext().getMapCfg();

    for (ProfitBillEntryModel model : models) {
      long uniqueId = model.getUniqueId();

      // Mapped keys are looked up per model, so one batch can mix bill types.
      String billEntityType = model.getBillEntityType();
      String taxPriceKey = mapCfg.getFieldKey(billEntityType, "priceandtax");
      String priceKey = mapCfg.getFieldKey(billEntityType, "price");

      // 校验原单价格字段是否设置
      if (StringUtils.isEmpty(taxPriceKey) && StringUtils.isEmpty(priceKey)) {
        String failReason = PricingLang.bizBillPriceKeyNotConfig();
        logFailInfo(logHandler, uniqueId, pricingKey, failReason);
        continue;
      }

      // 含税价+不含税价有一个有值就行
      BigDecimal taxprice = (BigDecimal) model.getValue("priceandtax");
      BigDecimal price = (BigDecimal) model.getValue("price");
      if (price == null && taxprice == null) {
        String failReason = PricingLang.bizBillPriceIsNull();
        logFailInfo(logHandler, uniqueId, pricingKey, failReason);
        continue;
      }

      // 校验是否是报价为零，判断是不是接受取0单价
      if (validateZeroPrice(pricingKey, logHandler, model, taxprice, price)) {
        // The settle currency and unit are read as the ids the query gives.
        Long srcCurrency = (Long) model.getValue("settlecy");
        Long unit = (Long) model.getValue("unit");
        // Either price may be null here, because the check above only requires that one of them
        // has a value.
        setPriceAndLog(taxprice, price, srcCurrency, unit, model, logHandler, pricingKey);
        ids.add(uniqueId);
      }
    }
    return ids;
  }

}
