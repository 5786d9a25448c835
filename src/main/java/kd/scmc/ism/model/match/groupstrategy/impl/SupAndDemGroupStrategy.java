/*
 * Builds one key format, supplierId-demandId, shared by units, requests and PriceRuleMatchEngine's
 * fallback probes, so all three must go through buildKey.
 */
package kd.scmc.ism.model.match.groupstrategy.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.groupstrategy.IMatchGroupStrategy;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;

/**
 * 按供应方（supplier）、需求方（demand）分组，未设置时为0
 */
public class SupAndDemGroupStrategy implements IMatchGroupStrategy {

	@Override
	public String buildGroupKey(AbstractMatchUnit sourceObj) {
		DynamicObject obj = sourceObj.getResultObject();
		return buildKey(obj.get("supplier"), obj.get("demand"));
	}

	@Override
	public String parseToGroupKey(MatchArgs args) {
		Map<String, Object> info = args.getAdditonInfo();
		return buildKey(info.get("supplier"), info.get("demand"));
	}

	public static String buildKey(Object supplier, Object demand) {
		// Example: a supplier object with key 100 and a null demand give "100-0".
		return String.valueOf(toId(supplier)) + '-' + toId(demand);
	}

	private static long toId(Object value) {
		if (value instanceof DynamicObject) {
			return DynamicObjectUtil.getPkValue((DynamicObject) value);
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// null and any other type, including a numeric string, count as 0, the unset party.
		return 0L;
	}
}
