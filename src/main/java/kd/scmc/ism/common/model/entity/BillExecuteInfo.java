/*
 * Execution details for one generated bill: its entity type, id, business flow and a bill number
 * that can be set later. It can be built from raw values or from a SettleBillModel.
 */
package kd.scmc.ism.common.model.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 生成的结算单据的执行信息：单据实体、单据ID、单据编号和生单方案配置的业务流程
 */
public class BillExecuteInfo {

	private final String entityType;

	private final Long billId;

	private final DynamicObject bizFlow;

	private String billNo;

	public BillExecuteInfo(String entityType, Long billId, DynamicObject bizFlow) {
		this.entityType = entityType;
		this.billId = billId;
		this.bizFlow = bizFlow;
	}

	public BillExecuteInfo(SettleBillModel billModel, DynamicObject bizFlow) {
		// Copies the model's entity type and id at construction time.
		this(billModel.getBillEntityType(), billModel.getId(), bizFlow);
	}

	public Long getBillId() {
		return billId;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
}
