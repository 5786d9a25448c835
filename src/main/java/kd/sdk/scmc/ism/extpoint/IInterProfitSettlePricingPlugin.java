package kd.sdk.scmc.ism.extpoint;

import java.util.List;

import kd.sdk.scmc.ism.args.ProfitPricingArgs;
import kd.sdk.scmc.ism.entity.ProfitPricingInfo;

/**
 * 利润中心结算取价插件，场景编码 SCMC_ISM_PROFIT_PRICING_EXPAND
 * <p>
 * A price rule entry names the plugin by its pricing key in "customplugin".
 */
public interface IInterProfitSettlePricingPlugin {

	/**
	 * 取价插件标识
	 */
	String pricingKey();

	/**
	 * 取价：每条分录返回一条结果，以 uniqueId 对应
	 */
	List<ProfitPricingInfo> getPrice(ProfitPricingArgs args);
}
