/*
 * Builds the settlement price table for each profit settlement bill in the request context. Each
 * bill entry becomes a sub-entry priced by one of three paths: marked with source "acp" when
 * supply and demand profit centres match and the entry is settled at present; copied from the
 * entry's couple price record when one exists; otherwise computed from the entry's pricing result.
 * The computed path converts currency through the bill's exchange-rate table and quotation,
 * applies the price rule entry's addition, then converts unit. Sub-entries are grouped into one
 * price table entry per bill and stored in the request context under the bill id.
 */
package kd.scmc.ism.business.action.impl.profit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.helper.CurrencyHelper;
import kd.scmc.ism.business.helper.SettlePriceTableHelper;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.model.mapper.MaterialUnitConvertMapper;
import kd.scmc.ism.common.model.pricetable.CouplePricingInfo;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePriceTableEntry;
import kd.scmc.ism.common.model.pricetable.SettlePriceTableSubEntry;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 组织间结算 生成价格表
 *
 */
public class GenerateProfitPriceTableAction extends AbstractProfitSettleAction {

	@SuppressWarnings("boxing")
	@Override
	protected void doAction() {
		// Both services are fetched once and shared by every bill and entry below.
		ExRateCacheMapper exRateService = getServiceContext().getService(ExRateCacheMapper.class);
		MaterialUnitConvertMapper unitConvertMapper = getServiceContext()
				.getService(MaterialUnitConvertMapper.class);

		Map<String, ProfitBillModel> profitBillModels = getReqContext().getProfitBillModels();
		for (ProfitBillModel profitBillModel : profitBillModels.values()) {
			// Computed once per bill; every entry of the bill uses it in the "acp" check.
			boolean isSameProfit = isSameProfit(profitBillModel);
			Long priceRuleId = DynamicObjectUtil.getPkValue(profitBillModel.getPriceRuleObj());
			// The exchange-rate table and quotation are bill-level inputs to every currency
			// conversion below; Objects.toString turns a missing quotation into the text "null".
			Long exRateTableId = (Long) profitBillModel.getValue("exratetable");
			String quotation = Objects.toString(profitBillModel.getValue("quotation"));
			// 价格表子分录
			List<SettlePriceTableSubEntry> priceSubEntires = new ArrayList<>(16);
			// 明细
			Collection<ProfitBillEntryModel> entries = profitBillModel.getEntries();
			for (ProfitBillEntryModel entry : entries) {
				PricingInfo pricingInfo = entry.getPricingInfo();
				long srcEntryId = entry.getId();
				SettlePriceTableSubEntry priceSubEntry = new SettlePriceTableSubEntry(srcEntryId, pricingInfo,
						priceRuleId);
				// 供需明细id
				priceSubEntry.setSupAndDemEntryId(entry.getCoupleEntryId()[0], entry.getCoupleEntryId()[1]);
				priceSubEntry.setFailReason(entry.getFailReason());
				// Group number and sequence go through parseToString, so a null or 0L value
				// becomes an empty string.
				priceSubEntry.setGroupInfo(parseToString(entry.getValue("groupnumber")),
						parseToString(entry.getValue("groupseq")));
				DynamicObject couplePriceInfo = entry.getCouplePriceInfo();
				// 供需利润中心相同且分录为组织间现结时，结算价格来源为acp
				if (isSameProfit
						&& entry.getCustValue("orgpresentsettle", Boolean.valueOf(false)).booleanValue()) {
					// This path adds the sub-entry without settlement pricing info or a price rule
					// entry, so no price is computed for it here.
					priceSubEntry.setNoAutoSetFailReason();
					priceSubEntry.setSettlePriceSource("acp");
					priceSubEntires.add(priceSubEntry);
					continue;
				}
				// 存在供需方的取价信息时，直接复制过来
				if (couplePriceInfo != null) {
					// The couple record supplies pricing, currency, exchange date, unit, tax rate
					// and both prices; a false "result" flag marks the sub-entry failed and
					// replaces the reason set above with the record's own.
					PricingInfo cpPriceInfo = CouplePricingInfo.build(couplePriceInfo);
					priceSubEntry.setPricingInfo(cpPriceInfo);
					SettlePricingInfo cpSettleInfo = new SettlePricingInfo(
							couplePriceInfo.getLong("settlecurrency"),
							couplePriceInfo.getDate("exratedate"),
							couplePriceInfo.getLong("settleunit"),
							couplePriceInfo.getLong("taxrate"));
					cpSettleInfo.setSettlePrice(couplePriceInfo.getBigDecimal("settleprice"));
					cpSettleInfo.setSettleTaxPrice(couplePriceInfo.getBigDecimal("settletaxprice"));
					priceSubEntry.setSettlePricingInfo(cpSettleInfo);
					if (!couplePriceInfo.getBoolean("result")) {
						priceSubEntry.setFailReason(couplePriceInfo.getString("failreason"));
						priceSubEntry.setPricingFail();
					}
					priceSubEntires.add(priceSubEntry);
					continue;
				}
				// 其余情况按取价结果计算结算价格
				priceSubEntry.setSettlePriceSource(entry.getSettlePriceSource());
				DynamicObject prEntry = entry.getPriceRuleEntryObj();
				priceSubEntry.setPriceRuleEntry(prEntry);
				Long matId = (Long) entry.getValue("material");
				Long billUnit = (Long) entry.getValue("unit");
				// In currency-flow pricing the settlement currency follows the pricing currency,
				// and stays 0 when pricing info is null; otherwise the bill's settlement currency
				// is used for all entries.
				long settleCurrencyId = 0L;
				if(profitBillModel.isCurrencyFlowPricing()) {
					if(null != pricingInfo) {//可能已经失败了
						settleCurrencyId = pricingInfo.getPricingCurrency();
					}
				}else {
					settleCurrencyId = profitBillModel.getSettleCurrencyId();
				}
				SettlePricingInfo settleInfo = new SettlePricingInfo(settleCurrencyId, profitBillModel.getExRateDate(), billUnit,entry.getTaxrateId());
				priceSubEntry.setSettlePricingInfo(settleInfo);
				// The sub-entry is added before its prices are computed, so failures set below
				// change the object already in the list.
				priceSubEntires.add(priceSubEntry);
				// 计算结算价和结算含税价
				if (pricingInfo != null) {
				    boolean isMaterial = entry.isMaterial();
					// 结算来源为acp时不再计算
					if ("acp".equals(pricingInfo.getSettleSource())) {
						continue;
					}
					// One rate is looked up per entry and shared by the price and tax-price
					// conversions.
					BigDecimal exRate = exRateService.getExRate(exRateTableId, pricingInfo.getPricingCurrency(),
							settleInfo.getSettlecurrency(), settleInfo.getExrateDate());
					long prUnit = pricingInfo.getPricingUnit();
					BigDecimal price = pricingInfo.getPrice();
                    if (doCheckPrice(price)) {
                        BigDecimal stPrice = price;
                        stPrice = CurrencyHelper.exrateExchange(stPrice, quotation, exRate);
                        stPrice = SettlePriceTableHelper.doAdditionCal(stPrice, prEntry);
                        // Unit conversion is skipped only for a non-material entry with pricing
                        // unit 0; for example a price of 100 then keeps its converted,
                        // rule-adjusted value in no particular unit.
                        if(isMaterial || prUnit != 0) {
                        	stPrice = unitConvertMapper.getStrictUnitConvert(matId, stPrice, prUnit, billUnit);
                        }
                        // A null result from the strict conversion marks the sub-entry failed, yet
                        // the tax price below is still attempted.
                        if (stPrice == null) {
                            log.error("内部交易价格表分录，没有找到对应的单位换算关系，请检查单位换算关系表");
                            priceSubEntry.setPricingFail();
                            priceSubEntry.setFailReason(ModelLang.unitConvertError());
                        } else {
                            settleInfo.setSettlePrice(stPrice);
                        }
                    }
					// The tax price runs through the same exchange, addition and unit steps
					// independently, so either price may be set without the other.
					BigDecimal taxPrice = pricingInfo.getTaxPrice();
					if (doCheckPrice(taxPrice)) {
						BigDecimal stPrice = taxPrice;
						stPrice = CurrencyHelper.exrateExchange(stPrice, quotation, exRate);
						stPrice = SettlePriceTableHelper.doAdditionCal(stPrice, prEntry);
						if (isMaterial || prUnit != 0) {
							stPrice = unitConvertMapper.getStrictUnitConvert(matId, stPrice, prUnit, billUnit);
						}
						if (stPrice == null) {
							log.error("内部交易价格表分录，没有找到对应的单位换算关系，请检查单位换算关系表");
							priceSubEntry.setPricingFail();
							priceSubEntry.setFailReason(ModelLang.unitConvertError());
							continue;
						}
						settleInfo.setSettleTaxPrice(stPrice);
					}
				}

			}

			// A bill whose entries produce no sub-entries gets no price table entry.
			if (!priceSubEntires.isEmpty()) {
				long srcBillId = profitBillModel.getId();
				SettlePriceTableEntry priceEntry = SettlePriceTableEntry.createProfit(profitBillModel.getSupplierProfit(),
						profitBillModel.getDemandProfit());
				// 供需单据信息
				priceEntry.setSupplierAndDemand(profitBillModel.getSupplyBillInfo(),
						profitBillModel.getDemandBillInfo());
				priceEntry.addAll(priceSubEntires);
				// Stored under the source bill id, one price table entry per bill.
				getReqContext().addPriceTableInfoByProfit(srcBillId, priceEntry);
			}
		}
	}

	/**
	 * True only when both profit centres are equal and non-zero: 5 and 5 gives true, 0 and 0 gives
	 * false.
	 */
	private boolean isSameProfit(ProfitBillModel profitBillModel) {
		long supplierProfit = profitBillModel.getSupplierProfit();
		return supplierProfit == profitBillModel.getDemandProfit() && supplierProfit != 0L;
	}

	/**
	 * Only null is rejected; a zero price is still converted and stored.
	 */
	private boolean doCheckPrice(BigDecimal price) {
		return price!= null;
	}
	
	/**
	 * 空值或值为0的Long转为空字符串
	 */
	private String parseToString(Object value) {
		// Only a Long zero is blanked: 0L gives "", 12L gives "12", while an Integer 0 gives "0".
		if (null == value || (value instanceof Long && Long.compare(0L, (Long) value) == 0)) {
			return "";
		}
		return String.valueOf(value);
	}

}
