/*
 * Prices entries through custom extension plugins. Entries are grouped by the plugin identifier
 * set on their price-rule row, and each identifier is resolved to implementations by a plugin
 * manager built on first use. Each group is priced in one plugin call, and the results are matched
 * back to entries by unique id. Priced results go through setPriceAndLog. A missing or ambiguous
 * plugin, a missing or unpriced result, or an exception logs a failure for the affected entries.
 * Only priced entry ids are returned.
 */
package kd.scmc.ism.common.model.pricing.profit.price;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.assist.ext.ISMProfitPricingPluginManager;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.sdk.scmc.ism.args.ProfitPricingArgs;
import kd.sdk.scmc.ism.entity.ProfitBillEntryInfo;
import kd.sdk.scmc.ism.entity.ProfitPricingInfo;
import kd.sdk.scmc.ism.extpoint.IInterProfitSettlePricingPlugin;

/**
 * 自定义插件
 */
public class CustomPluginProfitPricing extends AbstractPriceProfitPricing {

    /**
     * Built by the first getManager call and reused by this instance afterwards.
     */
    private ISMProfitPricingPluginManager manager = null;

    public CustomPluginProfitPricing(ISMServiceContext serviceContext) {
        super(serviceContext);
    }

    public ISMProfitPricingPluginManager getManager() {
        if (manager == null) {
            manager = ISMProfitPricingPluginManager.build();
        }
        return manager;
    }

    @Override
    public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillEntryModel> models, ISMRequestContext context) {
        PricingLogHandler logHandler = context.getPricingLogHandler();
        // Keyed by the configured plugin identifier. Entries with a blank identifier are logged as
        // failures and never reach a plugin.
        Map<String, List<ProfitBillEntryModel>> splitByCustomerPlugin = new HashMap<>(16);
        for (ProfitBillEntryModel model : models) {
            DynamicObject priceRuleEntryObj = model.getPriceRuleEntryObj();
            String custompriceplugin = priceRuleEntryObj.getString("customplugin");
            if (StringUtils.isBlank(custompriceplugin)) {
                logFailInfo(logHandler, model, pricingkey, PricingLang.customPluginTpyeNotConfig(priceRuleEntryObj));
                continue;
            }
            List<ProfitBillEntryModel> list = CommonUtils.mapGetListValue(splitByCustomerPlugin, custompriceplugin);
            list.add(model);
        }
        // Holds only the entries that a plugin reported as priced.
        Set<Long> successIds = new HashSet<>(16);
        // 按插件分组批量取价
        for (Map.Entry<String, List<ProfitBillEntryModel>> entry : splitByCustomerPlugin.entrySet()) {
            String pk = entry.getKey();
            List<ProfitBillEntryModel> value = entry.getValue();
            List<IInterProfitSettlePricingPlugin> pricingPlugins = getManager().getPricingPlugins(pk);
            // If an identifier has no implementation, every entry in its group fails.
            if (pricingPlugins == null || pricingPlugins.size() == 0) {
                logFail(pricingkey, logHandler, value, PricingLang.noPluginInstance(pk));
                continue;
            }
            // 不允许一个配置项标识应用多个插件实现
            if (pricingPlugins.size() > 1) {
                // The class names go into the failure message, and equal names collapse in the
                // set. The message is built with the strategy key, not the plugin identifier.
                Set<String> pluginNames = new HashSet<>(16);
                pricingPlugins.forEach((plugin) -> pluginNames.add(plugin.getClass().getSimpleName()));
                logFail(pricingkey, logHandler, value, PricingLang.multiPricingInstance(pricingkey, pluginNames));
                continue;
            }
            // 开始取价
            IInterProfitSettlePricingPlugin plugin = pricingPlugins.get(0);
            log.info("自定义取价执行取价插件:{}", plugin.getClass().getSimpleName());
            try {
                // The whole group is sent in one ProfitPricingArgs, and the results are matched by
                // unique id, not by position in the list.
                List<ProfitPricingInfo> price = plugin.getPrice(buildPricignArgs(value));
                Map<Long, ProfitPricingInfo> idToPrice = new HashMap<>(16);
                for (ProfitPricingInfo info : price) {
                    // If two results share a unique id, the later one replaces the earlier.
                    idToPrice.put(info.getUniqueId(), info);
                }
                for (ProfitBillEntryModel entryModel : value) {
                    long uniqueId = entryModel.getUniqueId();
                    ProfitPricingInfo info = idToPrice.get(uniqueId);
                    // An entry the plugin left out fails on its own; the rest of the group is
                    // still priced.
                    if (info == null) {
                        logFailInfo(logHandler, entryModel, pricingkey, PricingLang.pluginNotReturn(pk));
                        continue;
                    }
                    if (info.isPricing()) {
                        // setPriceAndLog fills a null tax price from the price and a null price
                        // from the tax price.
                        setPriceAndLog(info.getTaxPrice(), info.getPrice(), info.getCurrencyId(),
                                info.getUnitId(), entryModel, logHandler, pricingkey);
                        successIds.add(entryModel.getUniqueId());
                    } else {
                        logFailInfo(logHandler, entryModel, pricingkey, info.getFailReason());
                    }
                }
            } catch (Exception e) {
                // An exception from the plugin or from the result handling logs every entry of
                // this group as failed. The remaining groups still run.
                log.error("取价扩展插件执行异常", e);
                logFail(pricingkey, logHandler, value, PricingLang.customPluginExecuteErro(e));
            }
        }
        return successIds;
    }

    /**
     * Each entry goes through the entry-level logFailInfo, which also stores the strategy key and
     * the reason on the entry.
     */
    private void logFail(String pricingkey, PricingLogHandler logHandler, List<ProfitBillEntryModel> value,
        String failReason) {
        for (ProfitBillEntryModel entryModel : value) {
            logFailInfo(logHandler, entryModel, pricingkey, failReason);
        }
    }

    /**
     * Each entry becomes one ProfitBillEntryInfo. It holds the unique id used to match results,
     * plus the bill entity type, bill id, entry id and the bill's supplier and demand profit.
     */
    private ProfitPricingArgs buildPricignArgs(List<ProfitBillEntryModel> value) {
        ProfitPricingArgs args = new ProfitPricingArgs();
        for (ProfitBillEntryModel eModel : value) {
            ProfitBillModel billModel = eModel.getBillModel();
            ProfitBillEntryInfo info = new ProfitBillEntryInfo(eModel.getUniqueId(), billModel.getBillEntityType(),
                    billModel.getId(), eModel.getId());
            info.setProfit(billModel.getSupplierProfit(), billModel.getDemandProfit());
            args.addPricingInfo(info);
        }
        return args;
    }

}
