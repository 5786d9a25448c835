package kd.sdk.scmc.ism.extpoint;

import java.util.List;

import kd.sdk.scmc.ism.args.OrgPricingArgs;
import kd.sdk.scmc.ism.entity.OrgPricingInfo;

/**
 * 组织间结算取价插件，场景编码 SCMC_ISM_ORG_PRICING_EXPAND
 * <p>
 * A price rule entry names the plugin by its pricing key in "custompriceplugin".
 */
public interface IInterOrgSettlePricingPlugin {

	/**
	 * 取价插件标识
	 */
	String pricingKey();

	/**
	 * 取价：每条分录返回一条结果，以 uniqueId 对应
	 */
	List<OrgPricingInfo> getPrice(OrgPricingArgs args);
}
