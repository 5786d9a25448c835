/*
 * Groups the profit-bill rows of one source bill between a supplier-side and a demand-side
 * organization. It also holds bill-level pricing settings such as the price rule, exchange-rate
 * date, settlement currency and cross-currency flag. Rows join through addEntry, which links each
 * row back to this model so rows can read the entity type, entry name and organization field keys
 * set here. Field reads at bill level are answered by the first row added.
 */
package kd.scmc.ism.model.bill.impl;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.scmc.ism.common.model.pricetable.SimpleBillInfo;
import kd.scmc.ism.model.bill.ISettleBillModel;

public class ProfitBillModel implements ISettleBillModel {

	private String mainOrgKey;// 单据业务主组织字段标识
	private String supProfitKey;// 供应组织字段标识
	private String demProfitKey;// 需求组织字段标识
	
	private long supplierProfit;
	private long demandProfit;
	private SimpleBillInfo supplyBillInfo;
	private SimpleBillInfo demBillInfo;

	private long id;
	private String billEntityType;
	private String billEntry;

	/**
	 * Keyed by row id in insertion order; adding a row whose id is already present replaces it in
	 * place.
	 */
	private Map<Long, ProfitBillEntryModel> entryList = new LinkedHashMap<>();

	/**
	 * The first row ever added; it stays the default even if a later row with the same id replaces
	 * it in entryList.
	 */
	private ProfitBillEntryModel defaultEntry;

	private long uniqueId;

	// 对应的价目表
	private DynamicObject priceRuleObj;

	// 汇率日期
	private Date rateDate;
	// 结算币种
	private long settleCurrencyId;

	// 是否需要计价
	private boolean pricing = true;
	// 是否进行跨币种流转计价
	private boolean currencyFlowPricing = false;

	private ProfitBillModel(long supplierProfit, long demandProfit) {
		this.supplierProfit = supplierProfit;
		this.demandProfit = demandProfit;
	}

	/**
	 * The unique id is drawn from DB.genLongId with the entity type, separate from the bill id
	 * passed in.
	 */
	public static ProfitBillModel create(long id, String billEntityType, long supplierProfit, long demandProfit) {
		ProfitBillModel model = new ProfitBillModel(supplierProfit, demandProfit);
		model.id = id;
		model.billEntityType = billEntityType;
		model.uniqueId = DB.genLongId(billEntityType);
		return model;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getBillEntityType() {
		return billEntityType;
	}

	/**
	 * With no rows yet this returns null; otherwise it reads through the first row's mapping.
	 */
	@Override
	public Object getValue(String key) {
		if (defaultEntry == null) {
			return null;
		}
		return defaultEntry.getValue(key);
	}

	@Override
	public long getUniqueId() {
		return uniqueId;
	}

	@Override
	public void setValue(String key, Object value) {
	}

	@Override
	public DynamicObject getObj() {
		if (defaultEntry == null) {
			return null;
		}
		return defaultEntry.getObj();
	}

	public void addEntry(ProfitBillEntryModel profitBillEntryModel) {
		if (defaultEntry == null) {
			defaultEntry = profitBillEntryModel;
		}
		profitBillEntryModel.setBillModel(this);
		entryList.put(profitBillEntryModel.getId(), profitBillEntryModel);
	}

	public Collection<ProfitBillEntryModel> getEntries() {
		return entryList.values();
	}

	public long getSupplierProfit() {
		return supplierProfit;
	}

	public long getDemandProfit() {
		return demandProfit;
	}

	public boolean isPricing() {
		return pricing;
	}

	public DynamicObject getPriceRuleObj() {
		return priceRuleObj;
	}

	public void setPriceRuleObj(DynamicObject priceRuleObj) {
		this.priceRuleObj = priceRuleObj;
	}

	public void setExRateDate(Date rateDate) {
		this.rateDate = rateDate;
	}

	public Date getExRateDate() {
		return rateDate;
	}

	public void setSettleCurrencyId(long currencyId) {
		this.settleCurrencyId = currencyId;
	}

	public long getSettleCurrencyId() {
		return settleCurrencyId;
	}

	public void setCoupleBillInfo(SimpleBillInfo supply, SimpleBillInfo demand) {
		supplyBillInfo = supply;
		demBillInfo = demand;
	}

	public SimpleBillInfo getSupplyBillInfo() {
		return supplyBillInfo;
	}

	public SimpleBillInfo getDemandBillInfo() {
		return demBillInfo;
	}

	public boolean isCurrencyFlowPricing() {
		return currencyFlowPricing;
	}

	/** 需要进行跨币种流转计价 */
	public void setCurrencyFlowPricing() {
		// The flag can only be switched on; nothing here clears it.
		this.currencyFlowPricing = true;
	}

	public String getBillEntry() {
		return billEntry;
	}

	public void setBillEntry(String billEntry) {
		this.billEntry = billEntry;
	}

	public String getSupProfitKey() {
		return supProfitKey;
	}

	public void setSupProfitKey(String supProfitKey) {
		this.supProfitKey = supProfitKey;
	}

	public String getDemProfitKey() {
		return demProfitKey;
	}

	public void setDemProfitKey(String demProfitKey) {
		this.demProfitKey = demProfitKey;
	}
	
	public String getMainOrgKey() {
		return mainOrgKey;
	}
	
	public void setMainOrgKey(String mainOrgKey) {
		this.mainOrgKey = mainOrgKey;
	}

	/**
	 * True when the supplier and demand organizations have the same id, or when no row still needs
	 * pricing; a bill with no rows also returns true. For example, if every row has a couple price
	 * info set, each reports isPricing false, so the result is true.
	 */
	public boolean isAllNoPricing() {
		if (this.supplierProfit == this.demandProfit) {
			return true;
		}
		for (ProfitBillEntryModel entryModel : entryList.values()) {
			if (entryModel.isPricing()) {
				return false;
			}
		}
		return true;
	}
}
