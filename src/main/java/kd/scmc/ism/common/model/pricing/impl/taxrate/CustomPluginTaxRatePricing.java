/*
 * Hands tax-rate pricing to plugin classes, named per entry in the price rule entry's
 * customtaxplugin field. Entries are first grouped by that class name, and entries with no name
 * are logged as not configured. Each distinct class is then built once by reflection with this
 * instance's service context and run on its own group, with the same pricing key and request
 * context. A build or run failure is logged against every entry of that group, while the other
 * groups still run, and the ids the plugins return are merged into the result.
 */
package kd.scmc.ism.common.model.pricing.impl.taxrate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

public class CustomPluginTaxRatePricing extends AbstractTaxRatePricing {

	public CustomPluginTaxRatePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models,
			ISMRequestContext context) {
		Map<String, List<CoupleSettleBillEntriesModel>> entryModels = new HashMap<String, List<CoupleSettleBillEntriesModel>>(
				models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		for (CoupleSettleBillEntriesModel entryModel : models) {
			String customplugin = entryModel.getPriceRuleEntryObj().getString("customtaxplugin");
			if (StringUtils.isEmpty(customplugin)) {
				logFailInfo(logHandler, entryModel.getId(), pricingkey, PricingLang.customPluginNotConfig());
				continue;
			}
			CommonUtils.mapGetListValue(entryModels, customplugin).add(entryModel);
		}
		// Empty when models is empty or no entry names a plugin, in which case an empty set is
		// returned without running anything.
		if (CommonUtils.mapIsEmpty(entryModels)) {
			return new HashSet<Long>();
		}
		// 执行插件
		Set<Long> successIds = new HashSet<Long>(models.size());
		for (Map.Entry<String, List<CoupleSettleBillEntriesModel>> entry : entryModels.entrySet()) {
			String className = entry.getKey();
			List<CoupleSettleBillEntriesModel> enties = entry.getValue();

			AbstractTaxRatePricing plugin = null;
			try {
				plugin = instancePlugin(className);
			} catch (Exception e) {
				String failReason = PricingLang.customPluginInstanceFail(e);
				for (CoupleSettleBillEntriesModel pentry : enties) {
					logFailInfo(logHandler, pentry.getId(), pricingkey, failReason);
				}
			}
			if (plugin == null) {
				continue;
			}

			try {
				log.info("组织间结算取税率:执行插件" + className);
				Set<Long> handlePricing = plugin.handlePricing(pricingkey, enties, context);
				successIds.addAll(handlePricing);
			} catch (Exception e) {
				String failReason = PricingLang.customPluginExecuteErro(e);
				for (CoupleSettleBillEntriesModel pentry : enties) {
					logFailInfo(logHandler, pentry.getId(), pricingkey, failReason);
				}
			}
		}
		return successIds;
	}

	/**
	 * getConstructor only finds a public constructor taking ISMServiceContext. A class whose
	 * instance is not an AbstractTaxRatePricing fails the cast with ClassCastException, which the
	 * caller's catch on Exception logs as an instantiation failure.
	 */
	private AbstractTaxRatePricing instancePlugin(String className) throws NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		Class<?> pluginClass = TypesContainer.getOrRegister(className);
		Constructor<?> constructor = pluginClass.getConstructor(ISMServiceContext.class);
		return (AbstractTaxRatePricing) constructor.newInstance(getServiceContext());
	}
}
