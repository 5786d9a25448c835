/*
 * One supplier–demand pair in a settlement price table, between either organizations or profit
 * centers, holding the price results of its source entries. SettlePriceTable calls
 * createDynamicObjects, which turns each sub entry into one ism_settlepricedetail row. The pair
 * type decides the price type, the supply/demand entity and the rule entity written to the row.
 */
package kd.scmc.ism.common.model.pricetable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 结算价格表分录<br>
 * <p>
 * 代表组织间/利润中心对应的价格信息<br>
 * 
 */
public class SettlePriceTableEntry {

	// 内部交易
	private static final String TYPE_ORG = "org";
	// 利润中心
	private static final String TYPE_PROFIT = "profit";

	/**
	 * Set only by the two factories behind a private constructor, so it is always TYPE_ORG or
	 * TYPE_PROFIT.
	 */
	private String type;

	private Long supplier;

	private Long demand;

	// 内部交易供应单据、需求单据模型，可为null
	private SimpleBillInfo supplierModel;

	private SimpleBillInfo demandModel;

	/**
	 * Keyed by source entry id.
	 */
	private Map<Long, SettlePriceTableSubEntry> subEntries = new HashMap<>(16);

	// region [create]
	/* *************************************工厂方法************************************* */

	/**
	 * 工厂方法-利润中心
	 */
	public static SettlePriceTableEntry createProfit(Long supplier, Long demand) {
		SettlePriceTableEntry entry = new SettlePriceTableEntry();
		entry.type = TYPE_PROFIT;
		entry.supplier = supplier;
		entry.demand = demand;
		return entry;
	}

	/**
	 * 工厂方法-内部交易
	 */
	public static SettlePriceTableEntry createOrg(Long supplier, Long demand) {
		SettlePriceTableEntry entry = new SettlePriceTableEntry();
		entry.type = TYPE_ORG;
		entry.supplier = supplier;
		entry.demand = demand;
		return entry;
	}

	// endregion

	private SettlePriceTableEntry() {

	}

	public void addAll(List<SettlePriceTableSubEntry> priceSubEntires) {
		for (SettlePriceTableSubEntry priceSubEntire : priceSubEntires) {
			// A sub entry whose source entry id is already present replaces the earlier one, so
			// each source entry yields at most one detail row.
			subEntries.put(priceSubEntire.getSrcEntruId(), priceSubEntire);
		}
	}

	public Map<Long, SettlePriceTableSubEntry> getSubEntries() {
		return subEntries;
	}

	/**
	 * Either model may be null, and a null side leaves its bill type, id and number columns unset
	 * in every row.
	 */
	public void setSupplierAndDemand(SimpleBillInfo supplierModel, SimpleBillInfo demandModel) {
		this.supplierModel = supplierModel;
		this.demandModel = demandModel;
	}

	/**
	 * 创建动态对象集合，代表此价格结果的分录
	 */
	List<DynamicObject> createDynamicObjects() {
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("ism_settlepricedetail");
		List<DynamicObject> entryObjs = new ArrayList<DynamicObject>(subEntries.size());
		// Row order follows HashMap iteration, not the order in which sub entries were added.
		for (SettlePriceTableSubEntry subEntry : subEntries.values()) {
			DynamicObject entryObj = (DynamicObject) entityType.createInstance();
			if (TYPE_ORG.equals(this.type)) {
				entryObj.set("pricetype", "0");
				entryObj.set("supanddemtype", "bos_org");// 供应组织和需求组织的实体
				entryObj.set("priceruletype", "ism_interorgsettlerule");// 价格规则类型
			} else if (TYPE_PROFIT.equals(this.type)) {
				entryObj.set("pricetype", "1");
				entryObj.set("supanddemtype", "bd_profitcenter");// 供应组织和需求组织的实体
				entryObj.set("priceruletype", "pca_profitsettlerule");// 价格规则类型
			}
			// The sub entry's own fields are written after the type fields and before the bill and
			// pair fields.
			subEntry.initDynamicObject(entryObj);
			// 设置供应组织和需求组织的单据信息
			if (this.supplierModel != null) {
				entryObj.set("supplytype", supplierModel.getEntityNumber());
				entryObj.set("supplybillid", supplierModel.getBillId());
				entryObj.set("supplynum", supplierModel.getBillNo());
			}
			if (this.demandModel != null) {
				entryObj.set("demandtype", demandModel.getEntityNumber());
				entryObj.set("demandbillid", demandModel.getBillId());
				entryObj.set("demandnum", demandModel.getBillNo());
			}
			// Every row of this entry gets the same supplier and demand ids.
			entryObj.set("supply", this.supplier);
			entryObj.set("demand", this.demand);
			entryObjs.add(entryObj);
		}
		return entryObjs;
	}

}
