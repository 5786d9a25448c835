/*
 * Loads the inter-organization settle pricing plugins registered under a fixed scene code and
 * groups them by the pricing key each plugin reports, so that a pricing formula can look up the
 * plugins for its key. build does all of the loading once, and getPricingPlugins only reads the
 * groups or adds an empty one for a key it has not seen.
 */
package kd.scmc.ism.common.model.assist.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.sdk.scmc.ism.extpoint.IInterOrgSettlePricingPlugin;

/**
 * 内部组织价格扩展插件管理器
 *
 */
public class ISMOrgPricingPluginManager {

    private static final String EXPAND_SENCE_CODE = "SCMC_ISM_ORG_PRICING_EXPAND";
    private Map<String, List<IInterOrgSettlePricingPlugin>> pricingPlugins = new HashMap<>(16);

    public static ISMOrgPricingPluginManager build() {

        ISMOrgPricingPluginManager manager = new ISMOrgPricingPluginManager();
        PluginProxy<IInterOrgSettlePricingPlugin> proxy = PluginProxy.create(null, IInterOrgSettlePricingPlugin.class,
                EXPAND_SENCE_CODE);
        List<IInterOrgSettlePricingPlugin> plugins = proxy.getPlugins();
        for (IInterOrgSettlePricingPlugin plugin : plugins) {
            // Each plugin is added to the list that the helper returns for the plugin's own
            // pricingKey, so several plugins may share one key.
            CommonUtils.mapGetListValue(manager.pricingPlugins, plugin.pricingKey()).add(plugin);
        }
        return manager;
    }

    /**
     * 获取实现了该编码的定价公式插件
     */
    public List<IInterOrgSettlePricingPlugin> getPricingPlugins(final String pricingKey) {

        List<IInterOrgSettlePricingPlugin> plugins = pricingPlugins.get(pricingKey);
        // A missing key gets a new empty list that is stored under it, so later calls for the same
        // key return that same list instead of null.
        if (plugins == null) {
            plugins = new ArrayList<>(16);
            pricingPlugins.put(pricingKey, plugins);
        }
        return plugins;
    }

}
