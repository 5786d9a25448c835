/*
 * Computes the settlement price and the tax-inclusive settlement price for each profit bill entry
 * from its pricing info. Each price gets the addition from the matched price rule entry and is
 * then converted from the pricing unit to the entry's unit. The result is attached to the entry as
 * a SettlePricingInfo. Entries with no pricing info or with settle source acp are skipped. A
 * missing unit conversion records a fail reason on the entry.
 */
package kd.scmc.ism.business.action.impl.profit;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.helper.SettlePriceTableHelper;
import kd.scmc.ism.common.model.mapper.MaterialUnitConvertMapper;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 计算结算价格
 */
public class ProfitSettleCalcAction extends AbstractProfitSettleAction {

    @Override
    protected void doAction() {
        MaterialUnitConvertMapper unitConvertMapper = getServiceContext().getService(MaterialUnitConvertMapper.class);
        Map<String, ProfitBillModel> profitBillModels = getProfitBillModels();
        for (ProfitBillModel profitBillModel : profitBillModels.values()) {
            Collection<ProfitBillEntryModel> entries = profitBillModel.getEntries();
            for (ProfitBillEntryModel entry : entries) {
                PricingInfo pricingInfo = entry.getPricingInfo();
                // Entries priced from actual cost are skipped here, and entries with no pricing
                // info have nothing to compute.
                if (pricingInfo == null || "acp".equals(pricingInfo.getSettleSource())) {
                    continue;//实际成本来源的计价不在此计算结算价格
                }
                long settleCurrencyId = pricingInfo.getPricingCurrency();
                Long matId = (Long) entry.getValue("material");
                Long billUnit = (Long) entry.getValue("unit");
                // A null bill unit is passed as 0; the settlement currency is the pricing
                // currency, and the exchange rate date comes from the bill.
                SettlePricingInfo settleInfo = new SettlePricingInfo(settleCurrencyId, profitBillModel.getExRateDate(),
                        billUnit != null ? billUnit : 0, entry.getTaxrateId());
                DynamicObject prEntry = entry.getPriceRuleEntryObj();
                boolean isMaterial = entry.isMaterial();
                long prUnit = pricingInfo.getPricingUnit();
                BigDecimal price = pricingInfo.getPrice();
                if (price != null) {
                    BigDecimal stPrice = SettlePriceTableHelper.doAdditionCal(price, prEntry);
                    // Conversion runs for material entries or when a pricing unit is set; for a
                    // non-material entry with pricing unit 0, the adjusted price is used as is.
                    if (isMaterial || prUnit != 0) {
                        // Converts from the pricing unit to the bill unit for the material; a null
                        // result is handled below as a missing conversion.
                        stPrice = unitConvertMapper.getStrictUnitConvert(matId, stPrice,
                                prUnit, billUnit);
                    }
                    // On failure the settlement price stays unset, but the settle info is still
                    // attached to the entry below.
                    if (stPrice == null) {
                        log.error("结算价格计算，没有找到对应的单位换算关系");
                        entry.setFailReason(ModelLang.unitConvertError());
                    } else {
                        settleInfo.setSettlePrice(stPrice);
                    }
                }
                // The tax-inclusive price goes through the same addition and conversion on its
                // own, so it can succeed while the plain price fails, or the other way round.
                BigDecimal taxPrice = pricingInfo.getTaxPrice();
                if (taxPrice != null) {
                    BigDecimal stPrice = SettlePriceTableHelper.doAdditionCal(taxPrice, prEntry);
                    if (isMaterial || prUnit != 0) {
                        stPrice = unitConvertMapper.getStrictUnitConvert(matId, stPrice,
                                prUnit, billUnit);
                    }
                    if (stPrice == null) {
                        log.error("结算含税价格计算，没有找到对应的单位换算关系");
                        entry.setFailReason(ModelLang.unitConvertError());
                    } else {
                        settleInfo.setSettleTaxPrice(stPrice);
                    }
                }
                // Attached even when one or both prices were null or failed conversion.
                entry.setSettlePricingInfo(settleInfo);
            }
        }
    }

}
