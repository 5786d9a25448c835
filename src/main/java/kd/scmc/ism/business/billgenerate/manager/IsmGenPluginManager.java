/*
 * Collects bill generation plugins in registration order: the two preset plugins first, then any
 * extensions loaded through the SCMC_ISM_GENERATE_RULE extension point. Plugins are keyed by class
 * name, so an extension of the same class as a preset replaces the preset's instance but keeps its
 * earlier position in the LinkedHashMap. afterMappingValue calls every registered plugin in that
 * order, while getApplicablePlugins filters them by entity.
 */
package kd.scmc.ism.business.billgenerate.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.billgenerate.plugin.InvoiceBizTypeGenPlugin;
import kd.scmc.ism.business.billgenerate.plugin.TaxPayerTypeGenPlugin;
import kd.sdk.scmc.ism.args.AfterMappingValueArgs;
import kd.sdk.scmc.ism.extpoint.ISettleGenBillPlugin;

public class IsmGenPluginManager {

  public static final String SCMC_ISM_GEN_BILL_PLUGIN = "SCMC_ISM_GENERATE_RULE";

  public static final Log log = LogFactory.getLog(IsmGenPluginManager.class);

  private final Map<String, ISettleGenBillPlugin> plugins = new LinkedHashMap<>(8);

  public static IsmGenPluginManager create() {
    IsmGenPluginManager manager = new IsmGenPluginManager();
    manager.initPresets();
    manager.initExtensions();
    return manager;
  }

  public ISettleGenBillPlugin getPlugin(String pluginClass) {
    return plugins.get(pluginClass);
  }

  public List<ISettleGenBillPlugin> getApplicablePlugins(String entity) {
    List<ISettleGenBillPlugin> result = new ArrayList<>(plugins.size());
    for (ISettleGenBillPlugin plugin : plugins.values()) {
      Set<String> entities = plugin.getApplicableEntities();
      // A plugin with a null or empty entity set applies to every entity; otherwise its set must
      // contain the given entity.
      if (entities != null && !entities.isEmpty() && !entities.contains(entity)) {
        continue;
      }

      result.add(plugin);
    }

    return result;
  }

  public void afterMappingValue(AfterMappingValueArgs args) {
    for (ISettleGenBillPlugin plugin : this.plugins.values()) {
      plugin.afterMappingValue(args);
    }
  }

  private void initPresets() {
    this.register(new InvoiceBizTypeGenPlugin());
    this.register(new TaxPayerTypeGenPlugin());
  }

  private void initExtensions() {
    // A loading failure is logged and not rethrown, so the manager keeps the presets and any
    // plugins registered before the failure.
    try {
      PluginProxy<ISettleGenBillPlugin> proxy =
          PluginProxy.create(null, ISettleGenBillPlugin.class, SCMC_ISM_GEN_BILL_PLUGIN);

      proxy.getPlugins().forEach(this::register);
    } catch (Exception e) {
      log.error(String.format("结算单生成插件扩展点【%s】加载失败。", SCMC_ISM_GEN_BILL_PLUGIN), e);
    }
  }

  private void register(ISettleGenBillPlugin plugin) {
    plugins.put(((Object) plugin).getClass().getName(), plugin);
  }
}
