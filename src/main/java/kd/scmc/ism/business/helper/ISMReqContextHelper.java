/*
 * Reads the business direction a bill was matched to from the biz-direct match results held in the
 * request context, and returns null as soon as any step along the way is missing.
 */
package kd.scmc.ism.business.helper;

import java.util.Map;

import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.AbstractMatchUnit;
import kd.scmc.ism.model.match.unit.impl.BizDirectMatchUnit;

/**
 * 请求上下文取值助手类
 */
public class ISMReqContextHelper {

	private ISMReqContextHelper() {
	}

	/**
	 * 获取单据匹配到的业务流向
	 * 
	 * @param reqContext 请求上下文
	 * @param billId     单据ID
	 * @return 业务流向，未匹配到业务流向判定时返回null
	 */
	public static String getBizDirect(ISMRequestContext reqContext, Long billId) {
		// Results are keyed by bill ID; a context with no biz-direct results yields null for every
		// bill.
		Map<Long, MatchResult<?>> matchUnits = reqContext.getMatchUnits(BizDirectMatchUnit.class);
		if (matchUnits == null || billId == null) {
			return null;
		}
		MatchResult<?> matchResult = matchUnits.get(billId);
		if (matchResult == null) {
			return null;
		}
		AbstractMatchUnit unit = matchResult.getMatchedUnit();
		// A match result without a matched unit, or a unit without a result object, means no
		// direction rule applied to the bill.
		if (unit == null || unit.getResultObject() == null) {
			return null;
		}
		// 业务流向取匹配到的业务流向判定上的 direct
		return unit.getResultObject().getString("direct");
	}
}
