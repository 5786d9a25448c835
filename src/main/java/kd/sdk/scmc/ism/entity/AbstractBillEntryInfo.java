/*
 * Holds the identity of one entry waiting to be priced: a unique id plus the bill entity, bill id
 * and entry id. All four are set once at construction, and subclasses add the data of their scene.
 */
package kd.sdk.scmc.ism.entity;

/**
 * 取价插件入参中待取价的单据分录（组织间结算、利润中心结算共用）
 * <p>
 * The unique id is the key a pricing plugin must give back in its pricing result.
 */
public abstract class AbstractBillEntryInfo {

	/**
	 * No setters exist, so these values stay as constructed.
	 */
	private long uniqueId;
	private String billentity;
	private Long billId;
	private Long entryId;

	protected AbstractBillEntryInfo(long uniqueId, String billentity, Long billId, Long entryId) {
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
}
