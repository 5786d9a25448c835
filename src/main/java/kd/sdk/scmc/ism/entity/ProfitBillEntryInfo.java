package kd.sdk.scmc.ism.entity;

/**
 * 利润中心结算取价：待取价的单据分录
 * <p>
 * The unique id is the key a pricing plugin must give back in its ProfitPricingInfo.
 */
public class ProfitBillEntryInfo {

	private long uniqueId;
	private String billentity;
	private long billId;
	private long entryId;
	private long supplierProfit;
	private long demandProfit;

	public ProfitBillEntryInfo(long uniqueId, String billentity, long billId, long entryId) {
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

	public long getBillId() {
		return billId;
	}

	public long getEntryId() {
		return entryId;
	}

	/**
	 * 供方利润中心
	 */
	public long getSupplierProfit() {
		return supplierProfit;
	}

	/**
	 * 需方利润中心
	 */
	public long getDemandProfit() {
		return demandProfit;
	}

	public void setProfit(long supplierProfit, long demandProfit) {
		this.supplierProfit = supplierProfit;
		this.demandProfit = demandProfit;
	}
}
