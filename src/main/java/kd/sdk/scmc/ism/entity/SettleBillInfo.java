/*
 * Describes one settlement bill: its id, entity and participating entry ids, all fixed at
 * construction. The relation id stays null until setRelationId is called.
 */
package kd.sdk.scmc.ism.entity;

import java.util.Set;

/**
 * 结算单信息：结算单据、参与结算的分录及匹配的结算关系
 */
public class SettleBillInfo {

	private long billId;
	/**
	 * The caller's set is kept as given, so later changes to it show here.
	 */
	private Set<Long> entryIds;
	private String billEntityType;
	private Long relationId;

	public SettleBillInfo(long billId, Set<Long> entryIds, String billEntityType) {
		this.billId = billId;
		this.entryIds = entryIds;
		this.billEntityType = billEntityType;
	}

	public long getBillId() {
		return billId;
	}

	public Set<Long> getEntryIds() {
		return entryIds;
	}

	public String getBillEntityType() {
		return billEntityType;
	}

	public Long getRelationId() {
		return relationId;
	}

	public void setRelationId(Long relationId) {
		this.relationId = relationId;
	}
}
