/*
 * Checks complete bill data packages against the settlement rules without generating any bills.
 * Bills whose entity has no settlement bill mapping fail right away. The rest are built into
 * models and run through the check-specific action chain. Per-bill failures from both steps are
 * merged into one result keyed by bill ID.
 */
package kd.scmc.ism.common.model.settlebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.action.SettleActionFactory;
import kd.scmc.ism.business.action.SettleActionProcessor;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 结算检查：按单据数据包检查单据是否满足结算要求（结算判定忽略单据状态、业务方向、结算路径匹配），
 * 不生成任何单据
 */
public class SettleBillChecker {

	private static final Log logger = LogFactory.getLog(SettleBillChecker.class);

	/**
	 * 检查单据
	 *
	 * @param bills 完整的单据数据包
	 * @return 检查结果，失败信息以单据ID为键
	 */
	public SettleOperResult check(List<DynamicObject> bills) {
		SettleOperResult result = new SettleOperResult();
		// Null or empty input returns an empty result, which counts as success.
		if (bills == null || bills.isEmpty()) {
			return result;
		}
		// A check-mode service context is built per call, and its mapping configuration is used
		// both to filter bills and to build models.
		ISMServiceContext serviceContext = ISMServiceContext.buildCheck();
		SettleBillMapCfg mapCfg = serviceContext.getMapCfg();
		List<SettleBillModel> billModels = new ArrayList<>(bills.size());
		for (DynamicObject bill : bills) {
			MainEntityType entityType = (MainEntityType) bill.getDataEntityType();
			// 没有结算单据映射的单据无法构建模型
			if (mapCfg == null || !mapCfg.isContain(entityType.getName())) {
				result.addFailInfo(DynamicObjectUtil.getPkValue(bill),
						ModelLang.notConfigMapping(entityType.getDisplayName().getLocaleValue()));
				continue;
			}
			billModels.add(SettleBillModel.build(bill, mapCfg));
		}
		// If every bill failed the mapping check, the action chain is not run.
		if (billModels.isEmpty()) {
			return result;
		}
		ISMRequestContext reqContext = ISMRequestContext.create(billModels);
		logger.info("组织间结算检查：" + reqContext.getReqBillIds());
		// Only the check actions from the factory run here, processed over the request context
		// built from the models.
		SettleActionProcessor.build(SettleActionFactory.buildCheckSettleActions(), serviceContext)
				.doProcess(reqContext);
		// Action failures are merged into the result that already holds the mapping failures, so
		// one bill can carry reasons from both steps.
		result.combine(reqContext.getOperResult());
		return result;
	}
}
