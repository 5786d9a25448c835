/*
 * Locates the source order, and optionally one of its entries, for pricing by source order. Any
 * check that fails throws a KDBizException whose message is the user-facing reason.
 * getSourceOrderEntry calls getSourceOrder first, so the order checks always run before the entry
 * id is looked at. Checks go from cheapest to costliest: argument presence, then the settle bill
 * configuration, then the load through MainBillAssistant.
 */
package kd.scmc.ism.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.scmc.ism.common.model.assist.MainBillAssistant;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 取价校验工具：按来源订单（主单据）取价时，查找并校验来源订单及其分录
 * <p>
 * 校验不通过时抛出 KDBizException，异常信息即失败原因
 * </p>
 */
public class PricingCheckUtils {

	private PricingCheckUtils() {
	}

	/**
	 * 获取来源订单
	 *
	 * @param billAssistant 主单获取助手
	 * @param mainbillentity 来源订单实体
	 * @param mainbillId 来源订单ID
	 * @return 来源订单模型
	 */
	public static SettleBillModel getSourceOrder(MainBillAssistant billAssistant, String mainbillentity,
			Long mainbillId) {
		// The entity key and the id must both be present before any lookup; CommonUtils.idIsNull
		// decides what counts as a missing id.
		if (StringUtils.isEmpty(mainbillentity) || CommonUtils.idIsNull(mainbillId)) {
			throw new KDBizException(PricingLang.noSrcOrder());
		}
		// 来源订单没有结算单据映射时无法构建模型
		if (!billAssistant.getBillCfg().isContain(mainbillentity)) {
			throw new KDBizException(PricingLang.srcOrderNoConfigSettleMap(mainbillentity));
		}
		// A null result means the entity is configured but no order with this id could be loaded.
		SettleBillModel mainBill = billAssistant.getMainBillObj(mainbillentity, mainbillId);
		if (mainBill == null) {
			throw new KDBizException(PricingLang.srcOrderIsNotExist());
		}
		return mainBill;
	}

	/**
	 * 获取来源订单分录
	 *
	 * @param billAssistant 主单获取助手
	 * @param mainbillentity 来源订单实体
	 * @param mainbillId 来源订单ID
	 * @param mainEntryId 来源订单分录ID
	 * @return 来源订单分录模型
	 */
	public static SettleBillEntryModel getSourceOrderEntry(MainBillAssistant billAssistant, String mainbillentity,
			Long mainbillId, Long mainEntryId) {
		SettleBillModel mainBill = getSourceOrder(billAssistant, mainbillentity, mainbillId);
		// The entry id is checked only after the order loads, so a missing order is reported ahead
		// of a missing entry id.
		if (CommonUtils.idIsNull(mainEntryId)) {
			throw new KDBizException(PricingLang.noSrcOrderEntry());
		}
		// The entry is looked up inside the loaded order only; null means this order has no entry
		// with that id.
		SettleBillEntryModel entryModel = mainBill.getEntryModel(mainEntryId);
		if (entryModel == null) {
			throw new KDBizException(PricingLang.srcOrderEntryIsNotExist());
		}
		return entryModel;
	}
}
