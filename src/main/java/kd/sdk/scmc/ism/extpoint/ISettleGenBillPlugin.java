package kd.sdk.scmc.ism.extpoint;

import java.util.Set;

import kd.sdk.scmc.ism.args.AfterMappingValueArgs;

/**
 * 结算单生成插件，场景编码 SCMC_ISM_GENERATE_RULE
 * <p>
 * A settle generation rule lists the plugins it runs by class name; each runs after the field
 * mapping values have been set on the generated bills.
 */
public interface ISettleGenBillPlugin {

	/**
	 * 适用的目标单据；为空时适用于所有单据
	 */
	Set<String> getApplicableEntities();

	/**
	 * 字段映射赋值后
	 */
	void afterMappingValue(AfterMappingValueArgs args);

	/**
	 * 插件描述
	 */
	String description();
}
