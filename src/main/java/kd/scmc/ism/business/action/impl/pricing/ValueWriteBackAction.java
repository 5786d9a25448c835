/*
 * Fills paired settlement bills with settlement currency, exchange-rate date, base currency,
 * exchange-rate table, quotation, exchange rate and tax rate, then sets the same rate fields on
 * outbound transfer bills. doAction runs three steps in a fixed order. batchLoadData gathers every
 * currency, tax-rate and material id once and bulk-loads them. coupleBillValueWriteBack reads
 * those loaded objects for each paired bill, sends entries outside the path pricing tree to
 * handlePrcie, and writes the model back to its bill. toOutBillValueWriteBack then handles the
 * to-out bills on their own, using the same mappers from the service context.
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
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 值回写类
 *
 */
public class ValueWriteBackAction extends AbstractPriceAdditionAction {
	@Override
	protected void doAction() {
		// This step must run first, because both write-back steps look up currencies and tax rates
		// through the same DynamicObjectCacheMapper that is loaded here.
		batchLoadData();
		coupleBillValueWriteBack();
		toOutBillValueWriteBack();
	}

	/**
	 * Ids are collected into sets across all paired bills, so each record is loaded once in bulk
	 * instead of once per entry. For example, ten entries that share one tax rate add only one id
	 * to taxRateIds.
	 */
	private void batchLoadData() {
		List<CoupleSettleBillsModel> cpBillModels = getReqContext().getSupDemBillInfos();
		Set<Object> currencyIds = new HashSet<>(16);
		Set<Object> taxRateIds = new HashSet<>(16);
		Set<Long> matIds = new HashSet<>(16);
		for (CoupleSettleBillsModel cpBillsModel : cpBillModels) {
			currencyIds.add(cpBillsModel.getSettleCurrencyId());
			List<CoupleSettleBillEntriesModel> entries = cpBillsModel.getEntries();
			for (CoupleSettleBillEntriesModel cpEntryModel : entries) {
				currencyIds.add(cpEntryModel.getPriceCurrencyId());
				taxRateIds.add(cpEntryModel.getTaxRateId());
				// Material ids are gathered only for entries that need unit conversion. If no
				// entry needs it, matIds stays empty and the unit-conversion mapper is never
				// loaded.
				if (cpEntryModel.isUnitConvert()) {
					Long matId = DynamicObjectUtil.getMaterialMasterId((DynamicObject) cpEntryModel.getValue("material"));
					matIds.add(matId);
				}
			}
		}
		DynamicObjectCacheMapper doMapper = getServiceContext().getService(DynamicObjectCacheMapper.class);
		doMapper.load("bd_currency", currencyIds);
		doMapper.load("bd_taxrate", taxRateIds);
		if (!matIds.isEmpty()) {
			MaterialUnitConvertMapper unitConvertMapper = getServiceContext()
					.getService(MaterialUnitConvertMapper.class);
			unitConvertMapper.load(matIds);
		}
	}

	/**
	 * Runs per paired bill in three stages: header currency and rate date, then rate fields on
	 * each bill in getModels, then entries. Everything is written back once at the end.
	 */
	private void coupleBillValueWriteBack() {
		DynamicObjectCacheMapper doMapper = getServiceContext().getService(DynamicObjectCacheMapper.class);
		ExRateCacheMapper exRateService = getServiceContext().getService(ExRateCacheMapper.class);
		OrgAssistant orgAssistant = getServiceContext().getOrgAssistant();
		List<CoupleSettleBillsModel> cpBillModels = getReqContext().getSupDemBillInfos();
		for (CoupleSettleBillsModel cpBillsModel : cpBillModels) {
			SettleBillModel srcBillModel = cpBillsModel.getSrcBillModel();
			// The source bill gets its exchange-rate table set up here, just like each bill in
			// getModels below.
			srcBillModel.initExrateTable(orgAssistant);

			Long settleCurrencyId = cpBillsModel.getSettleCurrencyId();
			DynamicObject settleCurrency = doMapper.get("bd_currency", settleCurrencyId);
			// If the computed settlement currency id resolves through the mapper, it replaces the
			// bill's settlecy. Otherwise the bill keeps its stored settlecy and the id is taken
			// from it, so the rate lookups below use the currency actually on the bill.
			if (settleCurrency != null) {
				cpBillsModel.setValue("settlecy", settleCurrency);
			} else {
				settleCurrency = (DynamicObject) cpBillsModel.getValue("settlecy");
				settleCurrencyId = DynamicObjectUtil.getPkValue(settleCurrency);
			}
			Date exrateDate = cpBillsModel.getExRateDate();
			// This follows the same fallback rule as the currency: a computed rate date overwrites
			// the stored one, otherwise the stored exratedate is used.
			if (exrateDate != null) {
				cpBillsModel.setValue("exratedate", exrateDate);
			} else {
				exrateDate = (Date) cpBillsModel.getValue("exratedate");
			}

			for (SettleBillModel billModel : cpBillsModel.getModels()) {
				billModel.initExrateTable(orgAssistant);

				long baseCurrencyId = billModel.getBaseCurrencyId();
				DynamicObject baseCurrency = doMapper.get("bd_currency", baseCurrencyId);
				billModel.setValue("basecurrency", baseCurrency);

				long exRateTableId = billModel.getExRateTableId();
				billModel.setValue("exratetable", DynamicObjectUtil.buildObject("bd_exratetable", exRateTableId));

				// Quotation and rate are fetched only when a settlement currency is known. They
				// convert from the settlement currency to this bill's base currency on exrateDate.
				// A null rate leaves the bill's existing exchangerate unchanged.
				if (settleCurrency != null) {
					String quotation = exRateService.getQuotation(exRateTableId, settleCurrencyId, baseCurrencyId,
							exrateDate);
					billModel.setValue("quotation", quotation);

					BigDecimal exRate = exRateService.getExRate(exRateTableId, settleCurrencyId, baseCurrencyId,
							exrateDate);
					if (exRate != null) {
						billModel.setValue("exchangerate", exRate);
					}
				}
			}

			List<CoupleSettleBillEntriesModel> entries = cpBillsModel.getEntries();
			for (CoupleSettleBillEntriesModel cpEntryModel : entries) {
				long taxRateId = cpEntryModel.getTaxRateId();
				DynamicObject taxReate = doMapper.get("bd_taxrate", taxRateId);

				// If the tax rate is not found, the entry keeps its current taxrateid and taxrate.
				if (taxReate != null) {
					cpEntryModel.setValue("taxrateid", taxReate);
					cpEntryModel.setValue("taxrate", taxReate.getBigDecimal("taxrate"));
				}

				// Entries held in the path pricing tree are skipped here, because
				// PathRePricingAction prices them from their predecessor entry.
				if (!getReqContext().getPathPrirce().isContain(cpEntryModel)) {
					// 按单的定价回写
					handlePrcie(exRateService, settleCurrencyId, exrateDate, cpEntryModel);
				}
			}

			cpBillsModel.writeToBill();
		}
	}

	/**
	 * 转货单体回写
	 */
	public void toOutBillValueWriteBack() {
		DynamicObjectCacheMapper doMapper = getServiceContext().getService(DynamicObjectCacheMapper.class);
		ExRateCacheMapper exRateService = getServiceContext().getService(ExRateCacheMapper.class);
		OrgAssistant orgAssistant = getServiceContext().getOrgAssistant();
		List<SettleBillModel> toOutBills = getReqContext().getToOutBills();
		for (SettleBillModel toOutBill : toOutBills) {
			// Rates are recalculated only when initToOutExrateTable reports a changed base
			// currency and the bill has both a rate date and a settlement currency. In every other
			// case the bill is flagged by setOutBillNoRecal and is not written.
			Boolean changeBaseCurrency = toOutBill.initToOutExrateTable(orgAssistant);
			Date exrateDate = (Date) toOutBill.getValue("exratedate");
			DynamicObject settleCurrency = (DynamicObject) toOutBill.getValue("settlecy");

			if (changeBaseCurrency && (exrateDate != null) && (settleCurrency != null)) {

				long settleCurrencyId = DynamicObjectUtil.getPkValue(settleCurrency);
				long baseCurrencyId = toOutBill.getBaseCurrencyId();
				DynamicObject baseCurrency = doMapper.get("bd_currency", baseCurrencyId);
				toOutBill.setValue("basecurrency", baseCurrency);

				long exRateTableId = toOutBill.getExRateTableId();
				toOutBill.setValue("exratetable", DynamicObjectUtil.buildObject("bd_exratetable", exRateTableId));

				String quotation = exRateService.getQuotation(exRateTableId, settleCurrencyId, baseCurrencyId,
						exrateDate);
				toOutBill.setValue("quotation", quotation);

				BigDecimal exRate = exRateService.getExRate(exRateTableId, settleCurrencyId, baseCurrencyId, exrateDate);
				if (exRate != null) {
					toOutBill.setValue("exchangerate", exRate);
				}
				toOutBill.writeToBill();
			} else {
				toOutBill.setOutBillNoRecal();
			}
		}
	}
}
