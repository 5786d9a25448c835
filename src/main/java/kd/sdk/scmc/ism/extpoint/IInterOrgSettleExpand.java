package kd.sdk.scmc.ism.extpoint;

import kd.sdk.scmc.ism.args.AfterMatchSettleRelationArgs;
import kd.sdk.scmc.ism.args.AfterSettleBillDeleteArgs;
import kd.sdk.scmc.ism.args.BeforeSettleBillSaveArgs;

/**
 * 组织间结算扩展插件，场景编码 SCMC_ISM_SETTLE_EXPAND
 * <p>
 * Every callback does nothing by default, so a plugin implements only the ones it needs.
 */
public interface IInterOrgSettleExpand {

	/**
	 * 匹配结算关系后
	 */
	default void afterMatchSettleRelation(AfterMatchSettleRelationArgs args) {
	}

	/**
	 * 结算单保存前
	 */
	default void beforeSettleBillSave(BeforeSettleBillSaveArgs args) {
	}

	/**
	 * 结算单删除后
	 */
	default void afterSettleBillDelete(AfterSettleBillDeleteArgs args) {
	}
}
