/*
 * Adds the supplier and demand profit center ids to a profit-center entry waiting to be priced.
 */
package kd.sdk.scmc.ism.entity;

/**
 * 利润中心结算取价：待取价的单据分录
 */
public class ProfitBillEntryInfo extends AbstractBillEntryInfo {

	/**
	 * Both ids read 0 until setProfit is called.
	 */
	private long supplierProfit;
	private long demandProfit;

	/**
	 * Takes primitive ids, so a null bill or entry id cannot be stored.
	 */
	public ProfitBillEntryInfo(long uniqueId, String billentity, long billId, long entryId) {
		super(uniqueId, billentity, billId, entryId);
	}

	public long getSupplierProfit() {
		return supplierProfit;
	}

	public long getDemandProfit() {
		return demandProfit;
	}

	public void setProfit(long supplierProfit, long demandProfit) {
		this.supplierProfit = supplierProfit;
		this.demandProfit = demandProfit;
	}
}
