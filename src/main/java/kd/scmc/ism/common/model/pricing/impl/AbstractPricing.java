/*
 * Provides the base for pricing components. It keeps the service context given at construction and
 * offers two helpers: a check that a bill entity maps a business-model field, and failure logging
 * tagged with the subclass's getPricingType().
 */
package kd.scmc.ism.common.model.pricing.impl;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.pricing.IPricing;
import kd.scmc.ism.model.bill.ISettleBillModel;

/**
 * 取价组件基类：持有服务上下文，按本组件的取价类型记录失败日志
 *
 * @param <T> 取价模型
 */
public abstract class AbstractPricing<T extends ISettleBillModel> implements IPricing<T> {

	protected static final Log log = LogFactory.getLog(AbstractPricing.class);

	/**
	 * Final, and set only in the constructor, so the mapping configuration and bill assistant read
	 * through it stay the same for the component's lifetime.
	 */
	private final ISMServiceContext serviceContext;

	public AbstractPricing(ISMServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	public ISMServiceContext getServiceContext() {
		return serviceContext;
	}

	/**
	 * 单据的业务模型字段是否配置了结算单据映射
	 *
	 * @param billEntity 单据实体
	 * @param modelField 业务模型（ism_billmapcfg）字段
	 */
	protected boolean isConfigField(String billEntity, String modelField) {
		// A field counts as configured when the mapping returns a non-empty field key for that
		// entity and model field.
		return StringUtils.isNotEmpty(serviceContext.getMapCfg().getFieldKey(billEntity, modelField));
	}

	/**
	 * 以本组件的取价类型记录失败日志
	 *
	 * @param logHandler 取价日志
	 * @param modelId 模型唯一ID
	 * @param pricingkey 取价来源名称
	 * @param failInfo 失败原因
	 */
	protected void logFailInfo(PricingLogHandler logHandler, long modelId, String pricingkey, String failInfo) {
		// The pricing type comes from the concrete subclass, so price, tax rate and exchange rate
		// date failures land under separate types in the same log.
		logHandler.logFailInfo(getPricingType(), modelId, pricingkey, failInfo);
	}
}
