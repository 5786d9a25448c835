/*
 * Creates and keys relation plan models from a relation match result. Dynamic-path plans take the
 * supplier and demand from the match args' additional info under "settleorg" and "owner", while
 * static plans read them from the plan object. create returns a dynamic, org-present or common
 * model, checked in that order.
 */
package kd.scmc.ism.model.relation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.mapper.OrgInfoMapper;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.entity.impl.RelationMatchArgs;
import kd.scmc.ism.model.match.unit.impl.SettleRelationMatchUnit;
import kd.scmc.ism.model.relation.impl.CommonRelationModel;
import kd.scmc.ism.model.relation.impl.DynaRelationModel;
import kd.scmc.ism.model.relation.impl.OrgPresentComRelationModel;

/**
 * <h1> 关联方案创建工厂
 */
public class RelationModelFactory {

	/**
	 * 创建方案key
	 */
	public static String buildKey(MatchResult<SettleRelationMatchUnit> matchResult) {

		String prefix = "";

		MatchArgs matchArgs = matchResult.getArgs();
		SettleRelationMatchUnit unit = matchResult.getMatchedUnit();

		Map<String, Object> args = matchArgs.getAdditonInfo();

		// Both values must be Long or absent; a missing value becomes the text "null" in a dynamic
		// key.
		Long supplierId = (Long) args.get("settleorg");
		Long demandId = (Long) args.get("owner");

		return buildKey(supplierId, demandId, unit);
	}

	private static String buildKey(Long defSupId, Long defDemId, SettleRelationMatchUnit unit) {
		DynamicObject relationObj = unit.getResultObject();
		String mark = null;
		Long supplierId = 0L;
		Long demandId = 0L;
		// Example: a dynamic plan with pk 100, settleorg 1 and owner 2 gives "DYNA-100-1-2". A
		// static plan with pk 100 whose own settleorg and owner have pks 3 and 4 gives
		// "STAT-100-3-4", whatever the args hold.
		if (relationObj.getBoolean("isdynapath")) {
			mark = "DYNA";
			supplierId = defSupId;
			demandId = defDemId;
		} else {
			mark = "STAT";
			supplierId = DynamicObjectUtil.getPkValue(relationObj.getDynamicObject("settleorg"));
			demandId = DynamicObjectUtil.getPkValue(relationObj.getDynamicObject("owner"));
		}

		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(mark);
		keyBuilder.append('-');
		keyBuilder.append(DynamicObjectUtil.getPkValue(relationObj));
		keyBuilder.append('-');
		keyBuilder.append(supplierId);
		keyBuilder.append('-');
		keyBuilder.append(demandId);
		return keyBuilder.toString();
	}

	public static AbstractRelationModel create(MatchResult<SettleRelationMatchUnit> matchResult,
			SettleBillModel billModel) {
		// With no mapper, a non-dynamic plan always becomes the common model.
		return create(matchResult, billModel, null);
	}

	/**
	 * 根据模型得到那个关联方案模型
	 */
	public static AbstractRelationModel create(MatchResult<SettleRelationMatchUnit> matchResult,
			SettleBillModel billModel, OrgInfoMapper mapper) {
		SettleRelationMatchUnit unit = matchResult.getMatchedUnit();
		DynamicObject relationObj = unit.getResultObject();

		boolean isDynaPath = relationObj.getBoolean("isdynapath");

		// A dynamic path takes precedence over the org-present check.
		if (isDynaPath) {
			Map<String, Object> args = matchResult.getArgs().getAdditonInfo();
			Long supplierId = (Long) args.get("settleorg");
			Long demandId = (Long) args.get("owner");
			return new DynaRelationModel(relationObj, billModel, supplierId, demandId);
		}

		// The org-present model needs a mapper. The args must be RelationMatchArgs here, or the
		// cast throws.
		if (mapper != null && ((RelationMatchArgs) matchResult.getArgs()).isOrgPresentSettle()) {
			return new OrgPresentComRelationModel(relationObj, billModel, mapper);
		}

		return new CommonRelationModel(relationObj, billModel);
	}

}
