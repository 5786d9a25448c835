/*
 * Builds and initialises a BillGenerator from a generation plan entry. It instantiates a
 * configured plug-in class by reflection, or else creates a BOTP generator carrying the conversion
 * rule id, and throws KDBizException when neither is configured.
 */
package kd.scmc.ism.common.model.billgenerator;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.billgenerator.impl.BOTPBillGenerator;

/**
 * 单据生成器工厂：按生单方案分录的配置创建生成器
 * <pre>
 * 1. 配置了生单插件（billgenerator，结算单据处理 ism_settlebillprocessor）时，按其类名（classname）创建；
 * 2. 否则按单据转换规则（botpid，为空时取 tenantbotpid）创建 BOTP 生成器。
 * </pre>
 */
public class GeneratorFactory {

	private GeneratorFactory() {
	}

	/**
	 * 创建生成器
	 *
	 * @param serviceContext 服务上下文
	 * @param planEntry 生单方案分录
	 * @return 已初始化的生成器
	 */
	public static BillGenerator build(ISMServiceContext serviceContext, DynamicObject planEntry) {
		BillGenerator generator;
		DynamicObject billGenerator = planEntry.getDynamicObject("billgenerator");
		DynamicObject botpRule = planEntry.getDynamicObject("botpid");
		// The entry's own rule in botpid wins, and tenantbotpid is only a fallback.
		if (botpRule == null) {
			botpRule = planEntry.getDynamicObject("tenantbotpid");
		}
		// A configured plug-in wins even when a conversion rule is also set.
		if (billGenerator != null) {
			generator = instanceGenerator(billGenerator.getString("classname"));
		} else if (botpRule != null) {
			BOTPBillGenerator botpGenerator = new BOTPBillGenerator();
			// The rule's primary key is passed on as a string id.
			botpGenerator.setBotpid(String.valueOf(botpRule.getPkValue()));
			generator = botpGenerator;
		} else {
			throw new KDBizException(ResManager.loadKDString("生单方案未配置生单插件或单据转换规则。",
					"GeneratorNotConfig", "scmc-ism-form"));
		}
		// init runs for both kinds of generator, so the returned generator always has its bill
		// types taken from planEntry.
		generator.init(planEntry);
		return generator;
	}

	private static BillGenerator instanceGenerator(String className) {
		if (StringUtils.isEmpty(className)) {
			throw new KDBizException(ResManager.loadKDString("生单插件未配置实现类。", "GeneratorClassNotConfig",
					"scmc-ism-form"));
		}
		try {
			// The class is resolved by name and needs a no-argument constructor. Any reflective
			// failure turns into a KDBizException that names the class.
			Class<?> generatorClass = TypesContainer.getOrRegister(className);
			return (BillGenerator) generatorClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("生单插件“%s”实例化失败。",
					"GeneratorInstanceFail", "scmc-ism-form"), className));
		}
	}
}
