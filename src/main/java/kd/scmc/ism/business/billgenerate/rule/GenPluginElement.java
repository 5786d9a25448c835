/*
 * Serializable holder for the plugin class name of a generation rule, with a plain getter and
 * setter.
 */
package kd.scmc.ism.business.billgenerate.rule;

import java.io.Serializable;

/**
 * 生成规则的扩展插件配置：插件实现类的全限定名
 */
public class GenPluginElement implements Serializable {

    private String pluginClass;

    public String getPluginClass() {
        return pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }

}
