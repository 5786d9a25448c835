/*
 * Supplies the user-facing messages for settlement-bill handling. Each static method asks
 * ResManager.loadKDString for a text under its own resource key in the scmc-ism-form project, with
 * the Chinese literal as the default text. Methods taking a boolean choose between a forward and a
 * reverse variant. Methods taking a string fill a %s placeholder with String.format after the text
 * is loaded. No state is held, so the methods can be called in any order.
 */
package kd.scmc.ism.lang;

import kd.bos.dataentity.resource.ResManager;

public class MServiceLang {
	
	public static String curBillIsNotAllowNull() {
		return ResManager.loadKDString("当前单据不能为空。",
				"SettleBillServiceImpl_0", 
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String noSettleBillLogToGenOutBill() {
		return ResManager.loadKDString(
				"未查询到结算日志，无法生成单独的对外单据。", 
				"noSettleBillLogToGenOutBill",
				"scmc-ism-form",
				new Object[0]);
	}
	public static String noConvertRuleToGenOutBill() {
		return ResManager.loadKDString(
				"没有查询到转换规则，无法生成单独的对外单据。", 
				"noConvertRuleToGenOutBill",
				"scmc-ism-form",
				new Object[0]);
	}
	/**
	 * The bill name is inserted with String.format after the text is loaded, so any translation
	 * kept under billNotConfigMapping must keep a single %s; the empty argument array passed to
	 * loadKDString does no substitution itself.
	 */
	public static String billNotConfigMapping(String entity) {
		return String.format(
				ResManager.loadKDString(
				"单据“%s”未配置结算单据映射。", 
				"billNotConfigMapping",
				"scmc-ism-form",
				new Object[0]), entity);
	}
	
	public static String billNotExist(String billInfo) {
		return String.format(
				ResManager.loadKDString(
				"单据“%s”不存在。", 
				"billNotExist2",
				"scmc-ism-form",
				new Object[0]), billInfo);
	}
	
	public static String noMatchedPriceRule() {
		return ResManager.loadKDString(
				"无匹配的取价规则。", 
				"noMatchedPriceRule",
				"scmc-ism-form",
				new Object[0]);
	}
	public static String noMatchedPriceRuleEntry() {
		return ResManager.loadKDString(
				"无匹配的取价规则分录。", 
				"noMatchedPriceRuleEntry",
				"scmc-ism-form",
				new Object[0]);
	}

	
	public static String noNeedOperate() {
		return ResManager.loadKDString(
				"结算状态为路径匹配失败、无需生成结算单、结算单生成中、结算单已删除的结算记录不需要处理。", 
				"ISM-W-283328",
				"scmc-ism-form",
				new Object[0]);
	}
	
	/**
	 * When positive is true this returns the forward-processing text under ISM-W-153031, and when
	 * it is false the reverse text under ISM-W-316161; noLinkedBill and virtualBillOpSuccess below
	 * split on the flag in the same way.
	 */
	public static String existOtherTypeBill(boolean positive) {
		if(positive) 
			return ResManager.loadKDString(
					"结算记录中销售订单和采购订单才能进行下游虚单正向处理。", 
					"ISM-W-153031",
					"scmc-ism-form",
					new Object[0]);
		
		return ResManager.loadKDString(
				"结算记录中销售订单和采购订单才能进行下游虚单反向处理。", 
				"ISM-W-316161",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String noLinkedBill(boolean positive) {
		if(positive) 
			return ResManager.loadKDString(
					"没有需要正向处理的下游虚单。", 
					"ISM-W-221117",
					"scmc-ism-form",
					new Object[0]);
		
		return ResManager.loadKDString(
				"没有需要反向处理的下游虚单。", 
				"ISM-W-218802",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String existLinkedBill() {
		return ResManager.loadKDString(
				"下游虚单存在下游单据，不能反向处理。", 
				"ISM-W-230424",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String virtualBillOpSuccess(boolean positive) {
		if(positive) 
			return ResManager.loadKDString(
					"下游虚单正向处理成功。", 
					"ISM-S-367204",
					"scmc-ism-form",
					new Object[0]);
		
		return ResManager.loadKDString(
				"下游虚单反向处理成功。", 
				"ISM-S-001188",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String existRunningFlowExecution() {
		return ResManager.loadKDString(
				"结算单据存在“正在运行”或“挂起”的流程实例，无法进行处理，请前往“业务流服务”应用中查看结算单据的流程实例运行情况。", 
				"SBS-W-487144",
				"scmc-ism-form",
				new Object[0]);
	}
	
}
