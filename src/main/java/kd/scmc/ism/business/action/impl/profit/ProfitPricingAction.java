/*
 * Runs the profit-settlement pricing strategies over all bills in the request context: at header
 * level the exchange rate and then the currency, at entry level the settlement price and then the
 * tax rate. Entries flagged for pricing are pooled from all bills into one batch. Each level model
 * is initialised with a value-to-name map read from a combo field of the profit settle rule
 * entity, processes its batch against the request context, and then its pricing log for that type
 * is written.
 */
package kd.scmc.ism.business.action.impl.profit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.scmc.ism.common.model.level.BasePriceLevelModel;
import kd.scmc.ism.common.model.level.profit.CurrencyProfitSrcLevelModel;
import kd.scmc.ism.common.model.level.profit.ExrateProfitSrcLevelModel;
import kd.scmc.ism.common.model.level.profit.SettlePriceProfitSrcLevelModel;
import kd.scmc.ism.common.model.level.profit.TaxProfitSrcLevelModel;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.log.PricingTypeLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 组织间结算取价动作
 *
 */
public class ProfitPricingAction extends AbstractProfitSettleAction {



	/**
	 * Entity metadata is read once when the action is constructed and reused by every
	 * getPricingKeyValue call.
	 */
	private BasedataEntityType entity = (BasedataEntityType) EntityMetadataCache
			.getDataEntityType("pca_profitsettlerule");

	@Override
	protected void doAction() {
		Map<String, ProfitBillModel> profitBillModels = getReqContext().getProfitBillModels();
		// 分别对单据头和单据明细进行取价

		List<ProfitBillModel> bills = new ArrayList<>(16);
		List<ProfitBillEntryModel> entries = new ArrayList<>(16);
		// The header list receives every bill model, while the entry list gathers only entries
		// whose isPricing is true.
		for (ProfitBillModel model : profitBillModels.values()) {
			// 单据明细要先过滤
			boolean isPricing = true;
			Collection<ProfitBillEntryModel> entriesModels = model.getEntries();
			for (ProfitBillEntryModel entry : entriesModels) {
				// 只有需要取价的分录参与取价
				if (entry.isPricing()) {
					isPricing = true;
					entries.add(entry);
				}
			}
			if (isPricing) {
				bills.add(model);
			}
		}
		PricingLogHandler logHandler = getReqContext().getPricingLogHandler();
		// Each level is guarded, so an empty list skips both its models and their log lines.
		if (CommonUtils.collectionIsNotEmpty(bills)) {
			// The exchange rate is fetched before the currency; each log is read from the shared
			// handler by its type key after its batch runs.
			BasePriceLevelModel<ProfitBillModel> exrateModel = new ExrateProfitSrcLevelModel(getServiceContext());// 取汇率
			exrateModel.initPricingKeyMap(this.getPricingKeyValue("exratesrc"));
			exrateModel.bacthProcessing(getReqContext(), bills);
			PricingTypeLogHandler exrateLog = logHandler.getTypeLogHandler("p_exrate");
			log.info("组织间结算 取汇率：" + exrateLog.getLogInfo());
			BasePriceLevelModel<ProfitBillModel> currencyModel = new CurrencyProfitSrcLevelModel(getServiceContext());// 取币别
			currencyModel.initPricingKeyMap(this.getPricingKeyValue("currencysrc"));
			currencyModel.bacthProcessing(getReqContext(), bills);
			PricingTypeLogHandler currencyLog = logHandler.getTypeLogHandler("p_currency");
			log.info("组织间结算 取币别：" + currencyLog.getLogInfo());
		}
		// Settlement price is fetched before tax rate, both over the same pooled entry list.
		if (CommonUtils.collectionIsNotEmpty(entries)) {
			BasePriceLevelModel<ProfitBillEntryModel> settlePrice = new SettlePriceProfitSrcLevelModel(
					getServiceContext()); // 取价格
			settlePrice.initPricingKeyMap(this.getPricingKeyValue("settlesource"));
			settlePrice.bacthProcessing(getReqContext(), entries);
			PricingTypeLogHandler priceLog = logHandler.getTypeLogHandler("p_price");
			log.info("组织间结算 取价格：" + priceLog.getLogInfo());
			BasePriceLevelModel<ProfitBillEntryModel> taxModel = new TaxProfitSrcLevelModel(getServiceContext()); // 税率
			taxModel.initPricingKeyMap(this.getPricingKeyValue("taxsource"));
			taxModel.bacthProcessing(getReqContext(), entries);
			PricingTypeLogHandler taxRateLog = logHandler.getTypeLogHandler("p_taxrate");
			log.info("组织间结算 取税率：" + taxRateLog.getLogInfo());
		}
	}

	/**
	 * 获取下拉字段的值与名称映射
	 */
	public Map<String, String> getPricingKeyValue(String fieldKey) {
		// The field must be a MulComboProp or the cast fails; each combo value maps to its
		// localised name, and a repeated value keeps the last name.
		ComboProp prop = (MulComboProp) entity.findProperty(fieldKey);
		List<ValueMapItem> comboItems = prop.getComboItems();
		Map<String, String> keyValue = new HashMap<>(16);
		for (ValueMapItem valueMapItem : comboItems) {
			keyValue.put(valueMapItem.getValue(), valueMapItem.getName().getLocaleValue());
		}
		return keyValue;
	}

}
