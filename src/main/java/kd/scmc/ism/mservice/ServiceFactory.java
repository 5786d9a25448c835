/*
 * Maps service names to implementation class names and builds a new instance by reflection on
 * every call. No instance is cached, and callers get a plain Object that they must cast to the
 * service type. An unknown name gives null, and a class that cannot be built raises a
 * KDBizException.
 */
package kd.scmc.ism.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 组织间结算微服务工厂：服务名称 -> 服务实现类
 */
public class ServiceFactory {

	/**
	 * The map is filled once in the static block and only read after that. Class names are
	 * resolved only when a service is requested, so a wrong name fails at that call and not when
	 * this class loads.
	 */
	private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

	static {
		SERVICE_MAP.put("SettleBillService", "kd.scmc.ism.mservice.settlebill.SettleBillServiceImpl");
		SERVICE_MAP.put("VirtualBillHandleService", "kd.scmc.ism.mservice.settlebill.VirtualBillDealServiceImpl");
		SERVICE_MAP.put("ProfitCenterGetPriceService",
				"kd.scmc.ism.mservice.settlebill.ProfitCenterGetPriceServiceImpl");
		SERVICE_MAP.put("ProfitRePricingService", "kd.scmc.ism.mservice.settlebill.ProfitRePricingServiceImpl");
		SERVICE_MAP.put("SettlePriceRuleService", "kd.scmc.ism.mservice.settlebill.SettlePriceRuleServiceImpl");
		// 实时消息补偿服务
		SERVICE_MAP.put("ActualCostPriceECService", "kd.scmc.ism.mservice.kdtx.ActualCostPriceECService");
		SERVICE_MAP.put("InterProfitPriceECService", "kd.scmc.ism.mservice.kdtx.InterProfitPriceECService");
		SERVICE_MAP.put("SettlePriceConfirmECService", "kd.scmc.ism.mservice.kdtx.SettlePriceConfirmECService");
	}

	/**
	 * Returns a new instance of the service's implementation, or null for an unknown service name.
	 */
	public static Object getService(String serviceName) {
		// An unknown name gives null instead of an exception; a null name does too, because
		// HashMap accepts null keys.
		String className = SERVICE_MAP.get(serviceName);
		if (className == null) {
			return null;
		}
		try {
			// The class needs an accessible no-argument constructor. A missing class, an
			// inaccessible or missing constructor, or a constructor that throws all end in the
			// KDBizException below.
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDBizException(String.format("ServiceFactory: %s(%s) create failed: %s", serviceName, className,
					e));
		}
	}
}
