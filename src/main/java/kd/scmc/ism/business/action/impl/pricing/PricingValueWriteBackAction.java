/*
 * Writes pricing results back to the couples' bills in two passes. batchLoadData collects the
 * currency, tax rate and unit-convert material ids from all couples and preloads them into the
 * service caches. coupleBillValueWriteBack then reads from those caches. For each couple it sets
 * the settle currency and exchange rate date, then each bill's base currency, rate table,
 * quotation and exchange rate, then each priced entry's tax rate and price. Finally it writes the
 * couple back to its bill.
 */
package kd.scmc.ism.business.action.impl.pricing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.assist.OrgAssistant;
import kd.scmc.ism.common.model.mapper.DynamicObjectCacheMapper;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.model.mapper.MaterialUnitConvertMapper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 单据取价结果回写：结算币别、汇率、税率以及结算单价回写至单据
 * <p>
 * 与生单定价的回写不同，这里只处理请求中的配对单据，没有路径定价和对外单据
 * </p>
 */
public class PricingValueWriteBackAction extends AbstractPriceAdditionAction {

	@Override
	protected boolean isSkipAction() {
		// Skipped when the request has no couples.
		return super.isSkipAction() || CommonUtils.collectionIsEmpty(getReqContext().getSupDemBillInfos());
	}

	@Override
	protected void doAction() {
		// The loading pass must run first, because the write-back reads currencies and tax rates
		// through the DynamicObjectCacheMapper that it fills.
		batchLoadData();
		coupleBillValueWriteBack();
	}

	/**
	 * 预加载币别、税率及需要单位换算的物料
	 */
	private void batchLoadData() {
		List<CoupleSettleBillsModel> cpBillModels = getReqContext().getSupDemBillInfos();
		Set<Object> currencyIds = new HashSet<>(16);
		Set<Object> taxRateIds = new HashSet<>(16);
		// Sets remove duplicate ids, so each currency, tax rate or material is loaded once per
		// request.
		Set<Long> matIds = new HashSet<>(16);
		for (CoupleSettleBillsModel cpBillsModel : cpBillModels) {
			currencyIds.add(cpBillsModel.getSettleCurrencyId());
			for (CoupleSettleBillEntriesModel cpEntryModel : cpBillsModel.getEntries()) {
				currencyIds.add(cpEntryModel.getPriceCurrencyId());
				taxRateIds.add(cpEntryModel.getTaxRateId());
				// Materials are collected only for entries that need unit conversion.
				if (cpEntryModel.isUnitConvert()) {
					matIds.add(DynamicObjectUtil.getMaterialMasterId((DynamicObject) cpEntryModel.getValue("material")));
				}
			}
		}
		DynamicObjectCacheMapper doMapper = getServiceContext().getService(DynamicObjectCacheMapper.class);
		doMapper.load("bd_currency", currencyIds);
		doMapper.load("bd_taxrate", taxRateIds);
		// The unit conversion mapper is loaded only when at least one entry needs conversion.
		if (!matIds.isEmpty()) {
			getServiceContext().getService(MaterialUnitConvertMapper.class).load(matIds);
		}
	}

	private void coupleBillValueWriteBack() {
		DynamicObjectCacheMapper doMapper = getServiceContext().getService(DynamicObjectCacheMapper.class);
		ExRateCacheMapper exRateService = getServiceContext().getService(ExRateCacheMapper.class);
		OrgAssistant orgAssistant = getServiceContext().getOrgAssistant();
		for (CoupleSettleBillsModel cpBillsModel : getReqContext().getSupDemBillInfos()) {
			// The source bill's exchange rate table is read when the price is converted.
			cpBillsModel.getSrcBillModel().initExrateTable(orgAssistant);

			// The priced currency is used when it is cached. Otherwise the id is taken from the
			// bill's own settlecy, so the rate lookups below always use the currency that ends up
			// on the bill.
			Long settleCurrencyId = cpBillsModel.getSettleCurrencyId();
			DynamicObject settleCurrency = doMapper.get("bd_currency", settleCurrencyId);
			// Without a priced settle currency the bill keeps its own one.
			if (settleCurrency != null) {
				cpBillsModel.setValue("settlecy", settleCurrency);
			} else {
				settleCurrency = (DynamicObject) cpBillsModel.getValue("settlecy");
				settleCurrencyId = DynamicObjectUtil.getPkValue(settleCurrency);
			}
			// Same rule for the date: a priced date is written to the couple, and otherwise the
			// couple's existing exratedate is used.
			Date exrateDate = cpBillsModel.getExRateDate();
			if (exrateDate != null) {
				cpBillsModel.setValue("exratedate", exrateDate);
			} else {
				exrateDate = (Date) cpBillsModel.getValue("exratedate");
			}

			for (SettleBillModel billModel : cpBillsModel.getModels()) {
				// Each bill in the couple gets its own rate table and base currency, so two bills
				// can get different rates for the same settle currency.
				billModel.initExrateTable(orgAssistant);
				long baseCurrencyId = billModel.getBaseCurrencyId();
				billModel.setValue("basecurrency", doMapper.get("bd_currency", baseCurrencyId));
				long exRateTableId = billModel.getExRateTableId();
				billModel.setValue("exratetable", DynamicObjectUtil.buildObject("bd_exratetable", exRateTableId));
				// Without any settle currency, the quotation and exchange rate are left as they
				// are.
				if (settleCurrency != null) {
					billModel.setValue("quotation",
							exRateService.getQuotation(exRateTableId, settleCurrencyId, baseCurrencyId, exrateDate));
					BigDecimal exRate = exRateService.getExRate(exRateTableId, settleCurrencyId, baseCurrencyId,
							exrateDate);
					// The rate is written only when one is found, so a failed lookup keeps the
					// bill's earlier rate.
					if (exRate != null) {
						billModel.setValue("exchangerate", exRate);
					}
				}
			}

			for (CoupleSettleBillEntriesModel cpEntryModel : cpBillsModel.getEntries()) {
				// Only entries that got a price are written back; the others keep the bill's values.
				if (cpEntryModel.getPricingInfo() == null) {
					continue;
				}
				DynamicObject taxRate = doMapper.get("bd_taxrate", cpEntryModel.getTaxRateId());
				// If the tax rate is not in the cache, the entry keeps its current tax rate
				// fields.
				if (taxRate != null) {
					cpEntryModel.setValue("taxrateid", taxRate);
					cpEntryModel.setValue("taxrate", taxRate.getBigDecimal("taxrate"));
				}
				// Uses the same settle currency id and date that were used for the rates above.
				handlePrcie(exRateService, settleCurrencyId, exrateDate, cpEntryModel);
			}
			// Called once per couple, after all couple, bill and entry values are set.
			cpBillsModel.writeToBill();
		}
	}
}
