/*
 * Adds three things to an entry waiting for inter-organization pricing: the matched price rule
 * entry and the supplier and demand entry infos. All are null until set through the setters after
 * construction.
 */
package kd.sdk.scmc.ism.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织间结算取价：待取价的单据分录
 */
public class OrgBillEntryInfo extends AbstractBillEntryInfo {

	private DynamicObject entryPriceRule;
	private DynamicObject supplierEntryInfo;
	private DynamicObject demandEntryInfo;

	public OrgBillEntryInfo(long uniqueId, String billentity, Long billId, Long entryId) {
		super(uniqueId, billentity, billId, entryId);
	}

	public DynamicObject getEntryPriceRule() {
		return entryPriceRule;
	}

	public void setEntryPriceRule(DynamicObject entryPriceRule) {
		this.entryPriceRule = entryPriceRule;
	}

	public DynamicObject getSupplierEntryInfo() {
		return supplierEntryInfo;
	}

	public DynamicObject getDemandEntryInfo() {
		return demandEntryInfo;
	}

	/**
	 * Sets the supplier and demand infos in one call, so to change only the supplier, pass the
	 * current demand info again.
	 */
	public void setSupplierEntryInfo(DynamicObject supplierEntryInfo, DynamicObject demandEntryInfo) {
		this.supplierEntryInfo = supplierEntryInfo;
		this.demandEntryInfo = demandEntryInfo;
	}
}
