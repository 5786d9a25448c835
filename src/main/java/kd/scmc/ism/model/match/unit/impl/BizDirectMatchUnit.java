/*
 * Matches bills against a business-direction judge's bill filter, which is turned into an
 * expression over the judged bill's entity type.
 */
package kd.scmc.ism.model.match.unit.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.control.FilterGridUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 业务方向判定匹配单元：单据满足判定的过滤条件时匹配，业务方向取判定（结果数据）上的 direct
 */
public class BizDirectMatchUnit extends AbstractExpressionUnit {

	private final String billEntityType;

	public static BizDirectMatchUnit build(DynamicObject obj) {
		BizDirectMatchUnit unit = new BizDirectMatchUnit(obj);
		// Runs after the constructor because it needs billEntityType. An empty filter leaves no
		// expression, so the unit matches any args.
		unit.parseBillFilter();
		return unit;
	}

	private BizDirectMatchUnit(DynamicObject resultObj) {
		super(resultObj);
		// The judge must reference a bill, otherwise this throws.
		this.billEntityType = resultObj.getDynamicObject("bill").getString("number");
	}

	private void parseBillFilter() {
		String filterStr = this.getResultObject().getString("billfilterstr_tag");
		if (StringUtils.isNotEmpty(filterStr)) {
			this.setExpr(FilterGridUtils.filterTextToExpression(this.billEntityType, filterStr));
		}
	}
}
