/*
 * Groups entry rows by the primary key of their parent header and requests by the "id" value in
 * their additional info, so a request only sees rows of one header.
 */
package kd.scmc.ism.model.match.groupstrategy.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 分录按所属单据头ID分组：单元取分录的上级单据ID，参数取附加信息中的"id"
 */
public class EntryMainIdGroupStrategy implements IMatchGroupStrategy {

	@Override
	public String buildGroupKey(AbstractMatchUnit sourceObj) {
		Object parent = sourceObj.getResultObject().getParent();
		Long mainId = 0L;
		if (parent instanceof DynamicObject) {
			mainId = DynamicObjectUtil.getPkValue((DynamicObject) parent);
		}
		return String.valueOf(mainId);
	}

	@Override
	public String parseToGroupKey(MatchArgs args) {
		// A missing id gives "null", which no unit key equals.
		return String.valueOf(args.getAdditonInfo().get("id"));
	}
}
