/*
 * Recomputes prices for grouped settlement bills and writes the results back onto their entries.
 * doAction runs two steps in a fixed order. First it batch-loads unit-conversion data for the
 * materials of entries that need unit conversion, so the mapper is filled in one call. Then, for
 * each bill and entry flagged for repricing, it calculates the exchange rate and tax-inclusive
 * price and writes back the tax rate record and its rate value.
 */
package kd.scmc.ism.business.action.impl.pricing.re;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.action.impl.pricing.AbstractPriceAdditionAction;
import kd.scmc.ism.common.model.mapper.DynamicObjectCacheMapper;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.model.mapper.MaterialUnitConvertMapper;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;

/**
 * 结算 重新定价 成组结算
 * <br>汇率 含税单价 税率 计算  
 *
 */
public class ReValueWriteBackAction extends AbstractPriceAdditionAction {
	
	@Override
	protected void doAction() {
		
		// Must run before the write-back so the unit-conversion mapper already holds data for
		// every material involved.
		this.batchLoadData();
		
		this.coupleBillValueWriteBack();
	}
	
	/**
	 * 批量数据加载
	 */
	private void batchLoadData() {
		
		final List<CoupleSettleBillsModel> cpBillModels = this.getReqContext().getSupDemBillInfos();
		// The set removes duplicates, so a material used by several entries or bills is loaded
		// only once.
		Set<Long> matIds = new HashSet<>(16);
		for (CoupleSettleBillsModel cpBillsModel : cpBillModels) {
			for (CoupleSettleBillEntriesModel cpEntryModel : cpBillsModel.getEntries()) {
				if (cpEntryModel.isUnitConvert()) {
					Long matId = DynamicObjectUtil.getMaterialMasterId((DynamicObject) cpEntryModel.getValue("material"));
					matIds.add(matId);
				}
			}
		}
		// Skips the mapper call when no entry needs unit conversion.
		if (!matIds.isEmpty()) {
			MaterialUnitConvertMapper unitConvertMapper = this.getServiceContext().getService(MaterialUnitConvertMapper.class);
			unitConvertMapper.load(matIds);	
		}
	}
	
	/**
	 * 数据回写：汇率、含税单价、税率
	 */
	private void coupleBillValueWriteBack() {
		
		final ExRateCacheMapper exRateService = this.getServiceContext().getService(ExRateCacheMapper.class);
		final DynamicObjectCacheMapper doMapper = this.getServiceContext().getService(DynamicObjectCacheMapper.class);
		final List<CoupleSettleBillsModel> cpBillModels = this.getReqContext().getSupDemBillInfos();
		
		for (CoupleSettleBillsModel cpBillsModel : cpBillModels) {
			
			// A bill not flagged for repricing is skipped whole; otherwise each entry's own flag
			// is checked as well.
			if (!cpBillsModel.isNeedReprice()) {
				continue;
			}
			
			final Long settleCurrencyId = cpBillsModel.getSettleCurrencyId();
			final Date exrateDate = cpBillsModel.getExRateDate();

			final List<CoupleSettleBillEntriesModel> entries = cpBillsModel.getEntries();
			
			for (CoupleSettleBillEntriesModel cpEntryModel : entries) {
				
				if (!cpEntryModel.isNeedReprice()) {
					continue;
				}
				
				// 汇率、含税单价
				this.calculatePrice(exRateService, settleCurrencyId, exrateDate, cpEntryModel);
				// 回写税率
				long taxRateId = cpEntryModel.getTaxRateId();
				// The tax rate record comes from the shared cache mapper by the entry's tax rate
				// id.
				DynamicObject taxReate = doMapper.get("bd_taxrate", taxRateId);
				if (taxReate != null) {
					cpEntryModel.setValue("taxrateid", taxReate);
					cpEntryModel.setValue("taxrate", taxReate.getBigDecimal("taxrate"));
				} else {
					// When no record is found, the reference is cleared and the rate set to zero,
					// so no earlier tax rate stays on the entry.
					cpEntryModel.setValue("taxrateid", null);
					cpEntryModel.setValue("taxrate", BigDecimal.ZERO);
				}
			}
		}
	}
}
