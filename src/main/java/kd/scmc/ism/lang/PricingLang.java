/*
 * Builds the localized messages used by pricing: source summaries for currency, exchange-rate
 * date, price and tax rate, and error texts for failed lookups, plugin problems and missing
 * configuration. The four source methods share one path. An empty list falls back to a "no rule
 * matched" or "no rule entry matched" text, while a non-empty list is joined. delLastPeriod then
 * removes one trailing full-width period, and the result fills the template's %s. Exception-based
 * messages shorten the stack trace through SettleLogUtils.headErroMsgCutDown before inserting it,
 * and the class holds no state.
 */
package kd.scmc.ism.lang;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.SettleLogUtils;

public class PricingLang {

	/**
	 * 
	 * 币种来源
	 * 汇率日期来源
	 * 价格来源
	 * 税率来源
	 */
	
	
	public static String currencyInfo(List<String> infos) {
		// The template ends in its own full-width period, which is why the joined text has its
		// last one removed before formatting.
		String templateInfo = ResManager.loadKDString("币种来源： %s。",
				"currencyInfo",
				"scmc-ism-form",
				new Object[0]);
		
		String infoStr = null;
		// An empty list means no price rule was applied, so the rule-level fallback is used here
		// and in exrateDateInfo; priceInfo and taxRateInfo fall back to the rule-entry text
		// instead.
		if(CommonUtils.collectionIsEmpty(infos)) {
			infoStr = PricingLang.unExecutePriceRule(); // 未匹配到取价规则。
		} else {
			// Worked case: if joining ["A。", "B。"] with the single space gives "A。 B。", only the
			// final period is stripped, giving "A。 B", and the output reads "币种来源： A。 B。".
			infoStr = CommonUtils.transToStr(infos, " ");
		}
		
		return String.format(templateInfo, delLastPeriod(infoStr));
	}
	
	public static String exrateDateInfo(List<String> infos) {
		String templateInfo = ResManager.loadKDString("汇率日期来源：%s。",
				"exrateDateInfo",
				"scmc-ism-form",
				new Object[0]);
		
		String infoStr = null;
		if(CommonUtils.collectionIsEmpty(infos)) {
			infoStr = PricingLang.unExecutePriceRule(); // 未匹配到取价规则。
		} else {
			infoStr = CommonUtils.transToStr(infos, " ");
		}
		
		return String.format(templateInfo, delLastPeriod(infoStr));
	}
	
	public static String priceInfo(List<String> infos) {
		String templateInfo = ResManager.loadKDString("价格来源： %s。",
				"priceInfo",
				"scmc-ism-form",
				new Object[0]);
		
		String infoStr = null;
		if(CommonUtils.collectionIsEmpty(infos)) {
			// Price and tax rate come from a rule entry rather than from the rule itself, so an
			// empty list reports that no entry matched.
			infoStr = PricingLang.unExecutePriceRuleEntry(); // 未匹配到取价规则分录。
		} else {
			infoStr = CommonUtils.transToStr(infos, " ");
		}
		
		return String.format(templateInfo, delLastPeriod(infoStr));
	}
	
	public static String taxRateInfo(List<String> infos) {
		String templateInfo = ResManager.loadKDString("税率来源： %s。",
				"taxRateInfo",
				"scmc-ism-form",
				new Object[0]);
		
		String infoStr = null;
		if(CommonUtils.collectionIsEmpty(infos)) {
			infoStr = PricingLang.unExecutePriceRuleEntry(); // 未匹配到取价规则分录。
		} else {
			infoStr = CommonUtils.transToStr(infos, " ");
		}
		
		return String.format(templateInfo, delLastPeriod(infoStr));
	}
	
	public static String unExecutePriceRule() {
		return ResManager.loadKDString("未匹配到取价规则。",
				"unExecutePriceRule",
				"scmc-ism-form",
				new Object[0]);
	}
	/**
	 * Used by priceInfo and taxRateInfo as the fallback text when their list is empty.
	 */
	public static String unExecutePriceRuleEntry() {
		return ResManager.loadKDString("未匹配到取价规则分录。",
				"unExecutePriceRuleEntry",
				"scmc-ism-form",
				new Object[0]);
	}
	
	
	
	public static String notOppoEntryInfo() {
		return ResManager.loadKDString("没有对应方分录，取价失败。",
				"NotOppoEntry",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String noSrcEntry() {
		return ResManager.loadKDString("当前单据分录没有来源分录。",
				"noSrcEntry",
				"scmc-ism-form",
				new Object[0]);
	}
	public static String noSrcOrder() {
		return ResManager.loadKDString("当前单据没有来源订单。",
				"NoSrcOrder",
				"scmc-ism-form",
				new Object[0]);
	}
	public static String noSrcOrderEntry() {
		return ResManager.loadKDString("当前单据没有来源订单分录。",
				"NoSrcOrderEntry",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String srcOrderNoConfigSettleMap(String entity) {
		return String.format(
				ResManager.loadKDString("请配置核心单据“结算单据映射”。",
				"SrcOrderNoConfigSettleMap",
				"scmc-ism-form",
				new Object[0]),entity);
	}
	
	public static String srcBillIsNotExist() {
		return ResManager.loadKDString("来源业务单据不存在。",
				"srcBillIsNotExist",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String srcOrderIsNotExist() {
		return ResManager.loadKDString("来源订单不存在。",
				"SrcOrderIsNotExist",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String srcOrderEntryIsNotExist() {
		return ResManager.loadKDString("来源订单分录不存在。",
				"SrcOrderEntryIsNotExist",
				"scmc-ism-form",
				new Object[0]);
	}
	
	
	public static String priceFail() {
		return ResManager.loadKDString("取价格失败。",
				"PriceFail",
				"scmc-ism-form",
				new Object[0]);
	}
	
	/**
	 * The exception's stack trace text is shortened by SettleLogUtils.headErroMsgCutDown before it
	 * fills %s; customPluginInstanceFail and customPluginExecuteErro build their messages the same
	 * way.
	 */
	public static String pricingCallFail(Exception e) {
		return String.format(
				ResManager.loadKDString("调用取价服务异常：%s。",
				"PricingServiceFail",
				"scmc-ism-form",
				new Object[0]),
				SettleLogUtils.headErroMsgCutDown(ExceptionUtils.getExceptionStackTraceMessage(e))
				);
	}
	
	
	public static String customPluginNotConfig() {
		return ResManager.loadKDString("未配置自定义插件。",
				"CustomPluginNotConfig",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String customPluginInstanceFail(Exception e) {
		return String.format(
				ResManager.loadKDString("自定义插件实例化错误：%s。",
				"CustomPluginInstanceFail",
				"scmc-ism-form",
				new Object[0]),
				SettleLogUtils.headErroMsgCutDown(ExceptionUtils.getExceptionStackTraceMessage(e))
				);
	}
	
	public static String customPluginExecuteErro(Exception e) {
		return String.format(ResManager.loadKDString("自定义插件执行异常：%s。",
				"customPluginExecuteErro",
				"scmc-ism-form",
				new Object[0]),
				SettleLogUtils.headErroMsgCutDown(ExceptionUtils.getExceptionStackTraceMessage(e))
				);
		
	}
	
	
	public static String bizBillPriceKeyNotConfig() {
		return ResManager.loadKDString("请配置来源业务单据的“价格”和“含税价格”。",
				"BizBillPriceKeyNotConfig",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String bizBillPriceIsNull() {
		return ResManager.loadKDString("请填写来源业务单据的“价格”和“含税价格”。",
				"BizBillPriceIsNull",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String srcOrderPriceKeyNotConfig() {
		return ResManager.loadKDString("来源订单单据未配置“价格”或“含税价格”字段。",
				"SrcOrderPriceKeyNotConfig",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String srcOrderPriceIsNull() {
		return ResManager.loadKDString("来源订单单据“价格”或“含税价格”字段值为空。",
				"SrcOrderPriceIsNull",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String priceIsNull() {
		return ResManager.loadKDString("当前取价方式所取的“价格”或“含税价格”字段值为空。",
				"priceIsNull",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String configIsNull() {
		return ResManager.loadKDString("当前取价方式的取价方案的取价结果映射中没有配置币种或计量单位或单价。",
				"ISM-P-301014",
				"scmc-ism-form",
				new Object[0]);
	}

	public static String preBillNotExist() {
		return ResManager.loadKDString("前置单据未生成，无法取价。",
				"preBillNotExist",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String prePricingFristPathFail() {
		return ResManager.loadKDString("前置单据未生成或当前结算单据为最先生成的单据，无法进行递增取价。",
				"prePricingFristPathFail",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String nxtPricingLastPathFail() {
		return ResManager.loadKDString("后续单据未生成或当前结算单据为最后生成的单据，无法进行递减取价。",
				"nxtPricingLastPathFail",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String pathPriceSourceNotFound() {
		return ResManager.loadKDString("路径取价时未找到来源价格。",
				"pathPriceSourceNotFound",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String taxrateFail() {
		return ResManager.loadKDString("取税率失败。",
				"TaxrateFail",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String notConfigMaterialKey() {
		return ResManager.loadKDString("来源单据的结算映射配置未设置“物料”字段。",
				"notConfigMaterialKey_1",
				"scmc-ism-form",
				new Object[0]);
	}
	
	
	public static String materialIsNull() {
		return ResManager.loadKDString("来源单据的物料为空。",
				"materialIsNull",
				"scmc-ism-form",
				new Object[0]);
	}
	
	/**
	 * The material number fills %s only after the text is loaded, so a translated text for this
	 * key must keep that placeholder.
	 */
	public static String materialNotConfigTaxRate(String materialNum) {
		return String.format(
				ResManager.loadKDString("物料“%s”未配置默认税率。",
				"notConfigMaterialKey",
				"scmc-ism-form",
				new Object[0])
				
				,materialNum);
	}
	
	
	public static String coupleBillPricing() {
		return ResManager.loadKDString("取对单价格。",
				"coupleBillPricing",
				"scmc-ism-form",
				new Object[0]);
	}
	
	
	public static String priceIsZero() {
		return ResManager.loadKDString("当前价格为零，取价失败。",
				"priceIsZero",
				"scmc-ism-form",
				new Object[0]);
	}
	
	public static String priceBlueBill() {
		return ResManager.loadKDString("取关联正向业务虚单价格。",
				"ISM-S-033832",
				"scmc-ism-form",
				new Object[0]);
	}
	
	/**
	 * Unlike priceIsZero, which reports the pricing step itself as failed, this text says
	 * settlement-bill generation failed because the fetched price was 0.
	 */
	public static String getZeroPrice() {
		return ResManager.loadKDString("取价价格为0，结算单据生成失败。",
				"ISM-P-474412",
				"scmc-ism-form",
				new Object[0]);
	}

	/**
	 * Removes exactly one trailing full-width period (。), keeps an ASCII period, and returns a
	 * null or empty string as passed. For "未匹配到取价规则。" it returns "未匹配到取价规则", so the caller's
	 * template can add the single closing period.
	 */
	public static String delLastPeriod(String str ) {
		if(StringUtils.isNotEmpty(str) && str.endsWith("。")) {
			str = str.substring(0, str.length()-1);
		}
		
		return str;
	}

	/**
	 * Unlike the %s messages, this text uses {0} and {1} placeholders filled from the argument
	 * array handed to loadKDString. The plugin names are joined with commas in the set's iteration
	 * order, so the order shown depends on the Set implementation the caller passes.
	 */
	public static String multiPricingInstance(String pricingkey, Set<String> pluginNames) {
		return ResManager.loadKDString(
				"自定义取价来源为{0}，存在多个扩展插件：{1}，请确认是否存在冲突。",
				"multiPricingInstance",
				"scmc-ism-form",
				new Object[] { pricingkey, String.join(",", pluginNames) });
	}

	public static String noPluginInstance(String pricingkey) {
		return ResManager.loadKDString(
				"自定义取价来源为{0}，没有对应取价插件。请确认是否在扩展平台中配置对应插件。",
				"noPluginInstance",
				"scmc-ism-form",
				new Object[] { pricingkey });
	}

	/**
	 * The rule number is read from the parent of the entry object, so the entry must be attached
	 * to its rule; with no parent, the getString call throws a NullPointerException.
	 */
	public static String customPluginTpyeNotConfig(DynamicObject priceRuleEntryObj) {
		String number = ((DynamicObject) priceRuleEntryObj.getParent()).getString("number");
		return ResManager.loadKDString("利润中心取价规则{0}未配置自定义取价方式。",
				"CustomPluginNotConfig2",
				"scmc-ism-form",
				new Object[] { number });
	}

	public static String pluginNotReturn(String pricingkey) {
		return ResManager.loadKDString("自定义取价方式{0}插件未返回取价信息。",
				"pluginNotReturn",
				"scmc-ism-form",
				new Object[] { pricingkey });
	}
	
	/**
	 * The entity's display name is fetched from metadata on every call and placed into {0}, so
	 * billType must name an entity known to MetadataServiceHelper for getDisplayName to be
	 * reached.
	 */
	public static String profitKeyNotConfig(String billType) {
		String displayName = MetadataServiceHelper.getDataEntityType(billType).getDisplayName().toString();
		return ResManager.loadKDString("实体“{0}”没有匹配的利润中心判定配置，请检查配置是否正确。",
				"NoSettleBillMapping",
				"scmc-ism-form",
				new Object[] { displayName });
	}
	
}
