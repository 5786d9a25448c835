package kd.sdk.scmc.ism.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织间结算取价：待取价的单据分录
 * <p>
 * The unique id is the key a pricing plugin must give back in its OrgPricingInfo.
 */
public class OrgBillEntryInfo {

	private long uniqueId;
	private String billentity;
	private Long billId;
	private Long entryId;
	private DynamicObject entryPriceRule;
	private DynamicObject supplierEntryInfo;
	private DynamicObject demandEntryInfo;

	public OrgBillEntryInfo(long uniqueId, String billentity, Long billId, Long entryId) {
		this.uniqueId = uniqueId;
		this.billentity = billentity;
		this.billId = billId;
		this.entryId = entryId;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public String getBillentity() {
		return billentity;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getEntryId() {
		return entryId;
	}

	/**
	 * 取价规则分录
	 */
	public DynamicObject getEntryPriceRule() {
		return entryPriceRule;
	}

	public void setEntryPriceRule(DynamicObject entryPriceRule) {
		this.entryPriceRule = entryPriceRule;
	}

	/**
	 * 供方结算单分录，没有供方时为 null
	 */
	public DynamicObject getSupplierEntryInfo() {
		return supplierEntryInfo;
	}

	/**
	 * 需方结算单分录，没有需方时为 null
	 */
	public DynamicObject getDemandEntryInfo() {
		return demandEntryInfo;
	}

	public void setSupplierEntryInfo(DynamicObject supplierEntryInfo, DynamicObject demandEntryInfo) {
		this.supplierEntryInfo = supplierEntryInfo;
		this.demandEntryInfo = demandEntryInfo;
	}
}
