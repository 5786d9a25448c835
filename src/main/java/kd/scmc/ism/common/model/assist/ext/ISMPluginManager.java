/*
 * Loads the settle-bill extension plugins for the SCMC_ISM_SETTLE_EXPAND scene once, during
 * create. Each settle event (after the settle relation is matched, before a settle bill is saved,
 * after a settle bill is deleted) is then passed to every loaded plugin in load order. If loading
 * fails, the list stays empty, so the event methods do nothing and isOnPlugin returns false.
 */
package kd.scmc.ism.common.model.assist.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.scmc.ism.args.AfterMatchSettleRelationArgs;
import kd.sdk.scmc.ism.args.AfterSettleBillDeleteArgs;
import kd.sdk.scmc.ism.args.BeforeSettleBillSaveArgs;
import kd.sdk.scmc.ism.extpoint.IInterOrgSettleExpand;

/**
 * 内部组织单据扩展插件管理类
 *
 */
public class ISMPluginManager {

    /**
     * 插件加载场景编码：内部结算单
     */
    public static final String SCMC_ISM_SETTLE_EXPAND = "SCMC_ISM_SETTLE_EXPAND";

    private List<IInterOrgSettleExpand> plugins = new ArrayList<>(16);

    public static ISMPluginManager create() {

        ISMPluginManager pluginManager = new ISMPluginManager();
        pluginManager.init();
        return pluginManager;
    }

    /**
     * 是否有实现插件
     */
    public boolean isOnPlugin() {
        return !this.plugins.isEmpty();
    }

    private void init() {
        // Any exception while loading is swallowed here, so create still returns a usable manager
        // that simply has no plugins.
        try {
            PluginProxy<IInterOrgSettleExpand> proxy = PluginProxy.create(null, IInterOrgSettleExpand.class,
                    SCMC_ISM_SETTLE_EXPAND);
            plugins.addAll(proxy.getPlugins());
        } catch (Exception e) {
            // 加载失败时不启用扩展插件
        }
    }

    /**
     * 匹配结算关系后
     */
    public void afterMatchSettleRelation(AfterMatchSettleRelationArgs args) {
        // Plugins run one after another on the same args object. An exception from one plugin
        // stops the remaining plugins and reaches the caller.
        for (IInterOrgSettleExpand plugin : plugins) {
            plugin.afterMatchSettleRelation(args);
        }
    }

    public void beforeSettleBillSave(BeforeSettleBillSaveArgs args) {
        for (IInterOrgSettleExpand plugin : plugins) {
            plugin.beforeSettleBillSave(args);
        }
    }

    public void afterSettleBillDelete(AfterSettleBillDeleteArgs args) {
        for (IInterOrgSettleExpand plugin : plugins) {
            plugin.afterSettleBillDelete(args);
        }
    }

    /**
     * Returns the manager's own list rather than a copy, so changes a caller makes to it affect
     * later event dispatch.
     */
    public List<IInterOrgSettleExpand> getPlugins() {
        return plugins;
    }
}
