/*
 * A per-run holder for shared helpers. create() registers three cache mappers, which callers later
 * fetch by class, and the bill field mapping configuration is loaded on first use and then reused.
 */
package kd.scmc.ism.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.ism.common.model.handler.BillFieldMapCfg;
import kd.scmc.ism.common.model.mapper.CurrencyAndExRateTableCacheMapper;
import kd.scmc.ism.common.model.mapper.DynamicObjectCacheMapper;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;

/**
 * 单据业务处理的上下文：缓存服务（数据对象、组织本位币与汇率表、汇率）和单据字段映射配置
 */
public class IsmBizContext {

	// 服务表
	private Map<Class<?>, Object> services = new HashMap<>(8);

	// 单据字段映射配置 - 延迟初始化
	private BillFieldMapCfg billFieldMap = null;

	private IsmBizContext() {
	}

	public static IsmBizContext create() {
		// Every context is built here with the three mappers already registered. Each one is keyed
		// by its exact runtime class.
		IsmBizContext bizContext = new IsmBizContext();
		bizContext.addService(new DynamicObjectCacheMapper());
		bizContext.addService(new CurrencyAndExRateTableCacheMapper());
		bizContext.addService(new ExRateCacheMapper());
		return bizContext;
	}

	/**
	 * 按服务类获取服务，未注册时返回 null
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz) {
		// The lookup matches the exact class only, so asking for an interface or a superclass of a
		// registered service returns null.
		return (T) services.get(clazz);
	}

	private void addService(Object service) {
		services.put(service.getClass(), service);
	}

	/**
	 * 获取全部已启用的单据字段映射配置
	 */
	public BillFieldMapCfg getBillFieldMap() {
		// The mapping is built on the first call and then reused, so every caller of one context
		// shares the same snapshot.
		if (billFieldMap == null) {
			billFieldMap = BillFieldMapCfg.buildAll();
		}
		return billFieldMap;
	}
}
