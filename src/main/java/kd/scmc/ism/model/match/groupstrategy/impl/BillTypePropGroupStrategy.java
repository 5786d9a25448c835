/*
 * Groups units by the number of the bill they reference and requests by the bill model's entity
 * type, so a request only finds units whose bill number equals that entity type.
 */
package kd.scmc.ism.model.match.groupstrategy.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 按单据类型分组：单元取结果数据上"bill"的编码，参数取单据模型的实体类型
 */
public class BillTypePropGroupStrategy implements IMatchGroupStrategy {

	@Override
	public String buildGroupKey(AbstractMatchUnit sourceObj) {
		DynamicObject billObj = sourceObj.getResultObject().getDynamicObject("bill");
		if (billObj == null) {
			// A unit without a bill, like a request without a model, gets a null key.
			return null;
		}
		return billObj.getString("number");
	}

	@Override
	public String parseToGroupKey(MatchArgs args) {
		ISettleBillModel billModel = args.getBillModel();
		if (billModel == null) {
			return null;
		}
		return billModel.getBillEntityType();
	}
}
