/*
 * Carries a supply or demand bill's entity type, number, id and entry id so that
 * SettlePriceTableEntry can write them into detail rows.
 */
package kd.scmc.ism.common.model.pricetable;

import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 内部交易时，供应和需求单据信息，用于传递，可为null
 *
 */
public class SimpleBillInfo {

	// 单据实体编码
	private String entityNumber = "";

	private Long billId = 0L;

	private String billNo = "";

	private Long billEntryId = 0L;

	/**
	 * @param entryModel 可为null
	 */
	public static SimpleBillInfo create(SettleBillEntryModel entryModel) {
		// A null entry model gives null, which SettlePriceTableEntry treats as a side with no bill
		// data.
		if (entryModel == null) {
			return null;
		}
		SettleBillModel billModel = entryModel.getBillModel();
		// The number is cast to String, so a non-string value fails with ClassCastException. The
		// entity type comes from the entry model, and the ids come from the bill and the entry.
		return new SimpleBillInfo(entryModel.getBillEntityType(), (String) billModel.getValue("number"),
				billModel.getId(), entryModel.getId());
	}

	/**
	 * 构造函数
	 * 
	 * @param entityNumber 单据实体编码
	 * @param billNo       单据编号
	 * @param billId       单据ID
	 * @param billEntryId  单据分录ID
	 */
	public SimpleBillInfo(String entityNumber, String billNo, Long billId, Long billEntryId) {
		this.entityNumber = entityNumber;
		this.billNo = billNo;
		this.billId = billId;
		this.billEntryId = billEntryId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public Long getEntryId() {
		return billEntryId;
	}

	/**
	 * A null bill id fails here when it is unboxed to long.
	 */
	public long getBillId() {
		return billId;
	}

	public String getBillNo() {
		return billNo;
	}

}
