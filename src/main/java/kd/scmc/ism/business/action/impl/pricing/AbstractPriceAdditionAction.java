/*
 * Computes adjusted settlement prices for a coupled bill entry and writes them onto that entry's
 * bill rows. doCalculatePrice validates the currencies and gets the exchange rate and quotation
 * from the source bill's rate table. It then converts the tax-inclusive and tax-exclusive
 * re-prices through doPriceAddition and stores the results with a SettlePricingInfo; on any
 * failure it stores a failure info and returns false instead. handlePrcie runs that calculation
 * and, only on success, writes prices with setPrice and then applies gift discounts with
 * handleGiftEntry. calculatePrice lets subclasses run the calculation alone.
 */
package kd.scmc.ism.business.action.impl.pricing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.helper.CurrencyHelper;
import kd.scmc.ism.common.consts.imconst.BigDecimalConstants;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.model.mapper.MaterialUnitConvertMapper;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

public abstract class AbstractPriceAdditionAction extends AbstractSettleAction {

	/**
	 * The method returns true only after both calculated prices and a SettlePricingInfo are set on
	 * the entry; on false, only a failure info with its message is set.
	 */
	private Boolean doCalculatePrice(ExRateCacheMapper exRateService, Long settleCurrencyId, Date exrateDate,
			CoupleSettleBillEntriesModel cpEntryModel) {
		long priceCurrencyId = cpEntryModel.getPriceCurrencyId();
		// 判断逻辑，是否能正常算价
		if (!CommonUtils.idIsNotNull(priceCurrencyId) || settleCurrencyId == null || settleCurrencyId.equals(0L)) {
			cpEntryModel.setSettlePricingInfo(SettlePricingInfo.fail(settleCurrencyId, exrateDate,
					cpEntryModel.getTaxRateId(), ModelLang.priceCurrencyEmpty()));
			return false;
		}
		// 计算价格
		SettleBillModel srcbillModel = cpEntryModel.getBillModel().getSrcBillModel();
		long srcExRateTableId = srcbillModel.getExRateTableId();
		BigDecimal exRate = exRateService.getExRate(srcExRateTableId, priceCurrencyId, settleCurrencyId, exrateDate);
		String quotation = exRateService.getQuotation(srcExRateTableId, priceCurrencyId, settleCurrencyId, exrateDate);
		// Only the rate is checked for null; the quotation is passed on as returned.
		if (exRate == null) {
			cpEntryModel.setSettlePricingInfo(SettlePricingInfo.fail(settleCurrencyId, exrateDate,
					cpEntryModel.getTaxRateId(), ModelLang.exRateNotFound()));
			return false;
		}
		// 这里用源单的价目表币别和结算币别计算出汇率，
		// 1.计算调价
		// 2.结算价格
		// 需要进行调价处理
		Long matId = DynamicObjectUtil.getMaterialMasterId((DynamicObject) cpEntryModel.getValue("material"));
		Long unitId = DynamicObjectUtil.getPkValue((DynamicObject) cpEntryModel.getValue("unit"));
		BigDecimal rePriceWithTax = cpEntryModel.getRePriceWithTax();

		// 跟税调价格
		BigDecimal calPriceWithTax = doPriceAddition(cpEntryModel, rePriceWithTax, exRate, quotation, matId, unitId);
		cpEntryModel.setCalPriceWithTax(calPriceWithTax);

		// 不含税调价格
		BigDecimal rePrice = cpEntryModel.getRePrice();
		BigDecimal calPrice;
		// 含税结算价和不含税结算价相等，优化减少计算
		if (rePrice == null || rePriceWithTax == null || rePriceWithTax.compareTo(rePrice) != 0) {
			calPrice = doPriceAddition(cpEntryModel, rePrice, exRate, quotation, matId, unitId);
		} else {
			calPrice = calPriceWithTax;
		}

		cpEntryModel.setCalPrice(calPrice);

		SettlePricingInfo settlePricingInfo = new SettlePricingInfo(settleCurrencyId,
				exrateDate, unitId, cpEntryModel.getTaxRateId());
		settlePricingInfo.setSettlePrice(calPrice);
		settlePricingInfo.setSettleTaxPrice(calPriceWithTax);
		cpEntryModel.setSettlePricingInfo(settlePricingInfo);
		return true;
	}

	protected boolean calculatePrice(ExRateCacheMapper exRateService, Long settleCurrencyId, Date exrateDate,
			CoupleSettleBillEntriesModel cpEntryModel) {
		// This path sets the calculated prices and pricing info but writes nothing to the bill
		// rows and does no gift handling.
		return doCalculatePrice( exRateService, settleCurrencyId, exrateDate, cpEntryModel);
	}

	protected void handlePrcie(ExRateCacheMapper exRateService, Long settleCurrencyId, Date exrateDate,
			CoupleSettleBillEntriesModel cpEntryModel) {
		// 以下是算价逻辑
		Boolean result = doCalculatePrice(exRateService, settleCurrencyId, exrateDate, cpEntryModel);
		// setPrice must run first because it can set isgift, which handleGiftEntry reads.
		if (result) {
			// 赠品处理应当在价格赋值后面
			setPrice(cpEntryModel);
			handleGiftEntry(cpEntryModel);
		}
	}

	private void handleGiftEntry(CoupleSettleBillEntriesModel cpEntryModel) {
		// 结算价不为0时，赠品分录按全额折扣处理
		if ((cpEntryModel.getCalPrice() != null && BigDecimal.ZERO.compareTo(cpEntryModel.getCalPrice()) != 0)
				|| (cpEntryModel.getCalPriceWithTax() != null
					&& BigDecimal.ZERO.compareTo(cpEntryModel.getCalPriceWithTax()) != 0)) {
			for (SettleBillEntryModel entryModel : cpEntryModel.getModels()) {
				Boolean isGift = entryModel.getValueWithDef("isgift", false);
				if (isGift) {
					String billEntityType = entryModel.getBillEntityType();
					// Finance payable and receivable bills take the "PERCENT" discount type; all
					// other bill types take "A", each with rate 100.
					if ("ap_finapbill".equals(billEntityType)
							|| "ar_finarbill".equals(billEntityType)) {
						entryModel.setValue("discounttype", "PERCENT");
					} else {
						entryModel.setValue("discounttype", "A");
					}
					entryModel.setValue("discountrate", BigDecimal.valueOf(100L));
				}
			}
		}
	}

	private BigDecimal doPriceAddition(CoupleSettleBillEntriesModel cpEntryModel,BigDecimal price,BigDecimal exRate,String quotation,Long matId,Long unitId) {
		if (price != null) {
			// 调整后的结算价==价目表的价格*（1+价格调整系数）+固定调价
			BigDecimal rePrice = CurrencyHelper.exrateExchange(price, quotation, exRate);
			DynamicObject priceEntry = cpEntryModel.getPriceRuleEntryObj();
			// Adjustments apply only when a price-rule entry exists and the entry is marked for
			// pricing; otherwise only currency and unit conversion happen.
			if (priceEntry != null && cpEntryModel.isPricing()) {
				List<BigDecimal> addDecimals = new ArrayList<>(2);
				BigDecimal addnratio = priceEntry.getBigDecimal("addnratio");
				if (addnratio.compareTo(BigDecimal.ZERO) != 0) {
					addDecimals.add(rePrice.multiply(addnratio.divide(BigDecimalConstants.ONEHUNDRED))
							.setScale(10, RoundingMode.HALF_UP));
				}

				BigDecimal addnPrice = priceEntry.getBigDecimal("addnfixedprice");
				if (addnPrice.compareTo(BigDecimal.ZERO) != 0) {
					addDecimals.add(addnPrice);
				}
				// 累加调整金额
				for (BigDecimal addPrice : addDecimals) {
					rePrice = rePrice.add(addPrice);
				}
			}
			// 调价后，将计价单位的价格换算为业务单位的价格
			if (cpEntryModel.isUnitConvert()) {
				MaterialUnitConvertMapper unitConvertMapper = this.getServiceContext()
						.getService(MaterialUnitConvertMapper.class);
				rePrice = unitConvertMapper.getUnitConvert(matId, rePrice, cpEntryModel.getPriceUnit(), unitId);
			}
			return rePrice;
		}
		// A null price stays null and skips both the currency and the unit conversion.
		return price;
	}

	private void setPrice(CoupleSettleBillEntriesModel cpEntryModel) {
		for (SettleBillEntryModel entryModel : cpEntryModel.getModels()) {
			// 默认不含税
			SettleBillModel billModel = entryModel.getBillModel();
			// When istax is missing it defaults to false, so the tax-exclusive "price" field is
			// written instead of "priceandtax".
			Boolean isHasTax = billModel.getValueWithDef("istax", false);
			boolean isCostPrice = cpEntryModel.isCostPrice();
			boolean isZeroPrice = false;
			if (isHasTax) {
				BigDecimal rePriceTax = cpEntryModel.getCalPriceWithTax();
				if (rePriceTax != null) {
					isZeroPrice = rePriceTax.compareTo(BigDecimal.ZERO) == 0;
					entryModel.setValue("priceandtax", rePriceTax);
				}
			} else {
				BigDecimal rePrice = cpEntryModel.getCalPrice();
				if (rePrice != null) {
					isZeroPrice = rePrice.compareTo(BigDecimal.ZERO) == 0;
					entryModel.setValue("price", rePrice);
				}
			}

			// A null calculated price leaves isZeroPrice false, so only cost-price rows with an
			// actual zero price are turned into gifts.
			if (isCostPrice && isZeroPrice) {
				// 结算价为0的价格按照赠品处理
				entryModel.setValue("isgift", true);
			}
		}
	}

}
