/*
 * Prices couples through custom plugins named on each couple's price rule entry. handlePricing
 * groups couples by the configured class name, then asks the plugin manager for extension plugins
 * registered under each name. If there are any, the single extension plugin is called with one
 * batch. Otherwise the name is loaded as a subclass of AbstractPricePricing and its own
 * handlePricing runs on the group. Failures at any stage are logged per couple, and the returned
 * ids are the couples the plugins reported as priced.
 */
package kd.scmc.ism.common.model.pricing.impl.price;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.assist.ext.ISMOrgPricingPluginManager;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.sdk.scmc.ism.args.OrgPricingArgs;
import kd.sdk.scmc.ism.entity.OrgBillEntryInfo;
import kd.sdk.scmc.ism.entity.OrgPricingInfo;
import kd.sdk.scmc.ism.extpoint.IInterOrgSettlePricingPlugin;

/**
 *1、获取取价插件
 *2、执行取价插件
 */
public final class CustomPlugInPricePricing extends AbstractPricePricing {

    /**
     * Built lazily on the first getManager call and reused for every later group handled by this
     * instance.
     */
    private ISMOrgPricingPluginManager manager = null;

    public ISMOrgPricingPluginManager getManager() {
        if (manager == null) {
            manager = ISMOrgPricingPluginManager.build();
        }
        return manager;
    }

    public static CustomPlugInPricePricing build(ISMServiceContext serviceContext) {
        return new CustomPlugInPricePricing(serviceContext);
    }

    private CustomPlugInPricePricing(ISMServiceContext serviceContext) {
        super(serviceContext);
    }

    @Override
    public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models, ISMRequestContext context) {

        Map<String, List<CoupleSettleBillEntriesModel>> entryModels = new HashMap<>(models.size());
        PricingLogHandler logHandler = context.getPricingLogHandler();
        for (CoupleSettleBillEntriesModel entryModel : models) {
            String plugin = entryModel.getPriceRuleEntryObj().getString("custompriceplugin");
            // Couples without a configured plugin name are logged as failures and are not grouped.
            if (StringUtils.isEmpty(plugin)) {
                logFailInfo(logHandler, entryModel.getId(), pricingkey, PricingLang.customPluginNotConfig());
                continue;
            }
            CommonUtils.mapGetListValue(entryModels, plugin).add(entryModel);
        }
        // When no couple had a plugin name, an empty set is returned before the manager is built.
        if (CommonUtils.mapIsEmpty(entryModels)) {
            return new HashSet<>();
        }

        Set<Long> successIds = new HashSet<>(models.size());
        for (Map.Entry<String, List<CoupleSettleBillEntriesModel>> entry : entryModels.entrySet()) {
            String className = entry.getKey();
            List<CoupleSettleBillEntriesModel> enties = entry.getValue();
            List<IInterOrgSettlePricingPlugin> plugins = getManager().getPricingPlugins(className);
            // A null or empty extension list means the name is treated as a class to instantiate
            // by reflection.
            if (plugins != null && !plugins.isEmpty()) {
                extPlugin(pricingkey, context, logHandler, successIds, plugins, enties);
            } else {
                instancePlugin(pricingkey, context, logHandler, successIds, className, enties);
            }

        }
        return successIds;
    }

    private void extPlugin(String pricingkey, ISMRequestContext context, PricingLogHandler logHandler, Set<Long> successIds, List<IInterOrgSettlePricingPlugin> plugins, List<CoupleSettleBillEntriesModel> enties) {
        // With more than one extension plugin for the same name, none is chosen: every couple in
        // the group is logged as failed with the plugin class names.
        if (plugins.size() > 1) {
            Set<String> pluginNames = new HashSet<>(16);
            plugins.forEach(plugin -> pluginNames.add(plugin.getClass().getSimpleName()));
            String failReason = PricingLang.multiPricingInstance(pricingkey, pluginNames);
            for (CoupleSettleBillEntriesModel pentry : enties) {
                logFailInfo(logHandler, pentry.getId(), pricingkey, failReason);
            }
        } else {
            // 执行唯一的取价插件，处理取价逻辑
            IInterOrgSettlePricingPlugin plugin = plugins.get(0);
            log.info("自定义取价执行取价插件:{}",plugin.getClass().getSimpleName());
            try {
                Map<Long, CoupleSettleBillEntriesModel> idToEntry = new HashMap<>(16);
                // Each couple gets a sequence id starting at 1 rather than its own id, and the
                // plugin must echo it as the result's unique id. With three couples the ids are 1,
                // 2 and 3, and a result with unique id 2 prices the second couple.
                long indexSeq = 1;
                OrgPricingArgs args = new OrgPricingArgs();
                for (CoupleSettleBillEntriesModel entryModel : enties) {
                    OrgBillEntryInfo billEntryInfo = buildOrgBillEntryInfo(entryModel, indexSeq);
                    idToEntry.put(indexSeq, entryModel);
                    args.addPricingInfo(billEntryInfo);
                    indexSeq++;
                }
                List<OrgPricingInfo> result = plugin.getPrice(args);

                // Results whose unique id matches no couple are ignored; for a repeated id the
                // last result wins.
                Map<Long, OrgPricingInfo> idToPrice = new HashMap<>(16);
                for (OrgPricingInfo info : result) {
                    idToPrice.put(info.getUniqueId(), info);
                }

                for (Map.Entry<Long, CoupleSettleBillEntriesModel> entryModelSet : idToEntry.entrySet()) {
                    long uniqueId = entryModelSet.getKey();
                    CoupleSettleBillEntriesModel entryModel = entryModelSet.getValue();
                    OrgPricingInfo info = idToPrice.get(uniqueId);
                    if (info == null) {
                        logFailInfo(logHandler, entryModel.getId(), pricingkey, PricingLang.pluginNotReturn(pricingkey));
                        continue;
                    }

                    // Only results flagged as priced are written and counted; the others are
                    // logged with the plugin's own reason.
                    if (info.isPricing()) {
                        successIds.add(entryModel.getId());
                        setPriceAndLog(info.getTaxPrice(), info.getPrice(), info.getCurrencyId(), info.getUnitId(), entryModel, logHandler, pricingkey);
                    } else {
                        logFailInfo(logHandler, entryModel.getId(), pricingkey, info.getFailReason());
                    }
                }
            } catch (Exception e) {
                // Any exception while building arguments, calling the plugin or reading its
                // results logs every couple in the group as failed. Couples already written in the
                // loop keep their price and stay in the success set.
                log.error("取价扩展插件执行异常", e);
                String failReason = PricingLang.customPluginExecuteErro(e);
                for (CoupleSettleBillEntriesModel pentry : enties) {
                    logFailInfo(logHandler, pentry.getId(), pricingkey, failReason);
                }
            }
        }
    }

    private OrgBillEntryInfo buildOrgBillEntryInfo(CoupleSettleBillEntriesModel eModel, long indexId) {
        // The info carries the sequence id, bill entity type, source bill and entry ids and the
        // price rule entry; supplier and demander objects are passed as null when the couple lacks
        // that side.
        OrgBillEntryInfo orgBillEntryInfo = new OrgBillEntryInfo(indexId,eModel.getBillEntityType(), eModel.getSrcBillId(), eModel.getSrcEntryId());
        orgBillEntryInfo.setEntryPriceRule(eModel.getPriceRuleEntryObj());

        SettleBillEntryModel supBillModel = eModel.getSupBillModel();
        DynamicObject supBillObj = null;
        if (supBillModel != null) {
            supBillObj = supBillModel.getObj();
        }
        SettleBillEntryModel demBillModel = eModel.getDemBillModel();
        DynamicObject demBillObj = null;
        if (demBillModel != null) {
            demBillObj = demBillModel.getObj();
        }
        orgBillEntryInfo.setSupplierEntryInfo(supBillObj, demBillObj);


        return orgBillEntryInfo;
    }

    private void instancePlugin(String pricingkey, ISMRequestContext context, PricingLogHandler logHandler, Set<Long> successIds, String className, List<CoupleSettleBillEntriesModel> enties) {
        AbstractPricePricing plugin = null;
        try {
            plugin = instancePlugin(className);
        } catch (Exception e) {
            String failReason = PricingLang.customPluginInstanceFail(e);
            for (CoupleSettleBillEntriesModel pentry : enties) {
                logFailInfo(logHandler, pentry.getId(), pricingkey, failReason);
            }
        }
        // A failed instantiation has already logged every couple, so the group is dropped here.
        if (plugin == null) {
            return;
        }
        // Passes on this scheme's rule pricing key, so the PricingInfo written by the loaded class
        // carries the same key.
        plugin.setPricingKey(getPricingKey());
        try {
            log.info("组织间结算取价:执行插件" + className);
            Set<Long> handlePricing = plugin.handlePricing(pricingkey, enties, context);
            // The loaded class's returned ids are merged as they are; an exception from it logs
            // every couple in the group as failed.
            successIds.addAll(handlePricing);

        } catch (Exception e) {
            String failReason = PricingLang.customPluginExecuteErro(e);
            for (CoupleSettleBillEntriesModel pentry : enties) {
                logFailInfo(logHandler, pentry.getId(), pricingkey, failReason);
            }
        }
    }

    private AbstractPricePricing instancePlugin(String className) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // The class must be resolvable by TypesContainer, have a public constructor taking
        // ISMServiceContext and extend AbstractPricePricing. Otherwise the reflection call or the
        // cast throws, and the caller logs the failure.
        Class<?> pluginClass = TypesContainer.getOrRegister(className);
        Constructor<?> constructor = pluginClass.getConstructor(ISMServiceContext.class);

        return (AbstractPricePricing) constructor.newInstance(getServiceContext());
    }



}
