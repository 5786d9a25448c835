/*
 * Runs the custom plugins configured on each rule over the bills built so far. The unfailed
 * arguments are grouped by plugin class name, and an argument whose rule lists several plugins
 * lands in several groups. Each plugin gets one call with the destination objects of its group. If
 * a plugin throws, every argument in that group is marked failed with the plugin's description and
 * the error message. The time each plugin took is logged, in the order the plugins ran.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.manager.IsmGenPluginManager;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;
import kd.scmc.ism.business.billgenerate.rule.GenPluginElement;
import kd.scmc.ism.business.billgenerate.rule.SettleGenRuleUnit;
import kd.scmc.ism.lang.ModelLang;
import kd.sdk.scmc.ism.args.AfterMappingValueArgs;
import kd.sdk.scmc.ism.entity.SettleGenInfo;
import kd.sdk.scmc.ism.extpoint.ISettleGenBillPlugin;

public class CustomPluginProcess extends AbstractGenProcess {

    @Override
    public void execute(SettleGenContext context) {
        List<SettleBillConvertArgs> args = context.getUnFailArgs();
        Map<Long, SettleGenRuleUnit> ruleMap = context.getRuleMap();
        // 生成结算单插件执行类全限定名与生成结果映射
        Map<String, List<SettleBillConvertArgs>> pluginToResult = new HashMap<>(16);
        for (SettleBillConvertArgs arg : args) {
            // This step relies on every unfailed argument's rule being present in the map, because
            // the rule step fails any argument whose rule was not found.
            SettleGenRuleUnit rule = ruleMap.get(arg.getScRuleId());
            List<GenPluginElement> genPlugins = rule.getElement().getGenPlugins();
            for (GenPluginElement genPlugin : genPlugins) {
                String plugin = genPlugin.getPluginClass();
                pluginToResult.computeIfAbsent(plugin, k -> new ArrayList<>()).add(arg);
            }
        }
        if (pluginToResult.isEmpty()) {
            return;
        }
        // Plugin names that the manager cannot resolve are skipped, and no time is recorded for
        // them.
        IsmGenPluginManager manager = IsmGenPluginManager.create();
        Map<String, Long> costMap = new LinkedHashMap<>(pluginToResult.size());
        for (Map.Entry<String, List<SettleBillConvertArgs>> entry : pluginToResult.entrySet()) {
            ISettleGenBillPlugin plugin = manager.getPlugin(entry.getKey());
            if (plugin == null) {
                continue;
            }
            // 生成失败的结算单不再提供给插件处理
            List<SettleBillConvertArgs> curArgs = entry.getValue().stream().filter(item -> !item.isFail()).collect(Collectors.toList());
            // An argument can be failed by an earlier plugin in this same loop, so each group is
            // filtered again just before it runs. For example, if plugins P1 and P2 both hold
            // argument A and P1 throws, A is no longer passed to P2.
            if (curArgs.isEmpty()) {
                continue;
            }
            // 转换入参为插件支持的类型
            List<SettleGenInfo> settleGenInfos = buildSettleGenInfos(curArgs);
            AfterMappingValueArgs mappingValueArgs = new AfterMappingValueArgs();
            mappingValueArgs.setSettleGenInfoList(settleGenInfos);
            long start = System.currentTimeMillis();
            try {
                plugin.afterMappingValue(mappingValueArgs);
            } catch (Exception e) {
                // 插件执行异常，全部转换失败
                String failMsg = ModelLang.genPluginExecuteError(plugin.description(), e.getMessage());
                for (SettleBillConvertArgs curArg : curArgs) {
                    curArg.setFailInfo(failMsg);
                }
                log.error(String.format("结算单生成插件【%s】执行异常。", entry.getKey()), e);
            }
            // The time is recorded whether the plugin returned normally or threw.
            costMap.put(entry.getKey(), System.currentTimeMillis() - start);
        }
        log.info(String.format("结算单生成插件耗时【ms】：%s。", costMap));
    }

    /**
     * Wraps each destination object, not a copy, so whatever the plugin changes ends up on the
     * bill being generated. The first constructor argument is always null here.
     */
    private List<SettleGenInfo> buildSettleGenInfos(List<SettleBillConvertArgs> convertArgsList) {
        List<SettleGenInfo> result = new ArrayList<>(convertArgsList.size());
        for (SettleBillConvertArgs arg : convertArgsList) {
            result.add(new SettleGenInfo(null, arg.getConvertArgs().getDestObj()));
        }
        return result;
    }


}
