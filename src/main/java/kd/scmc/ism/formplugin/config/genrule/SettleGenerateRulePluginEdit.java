/*
 * Adds generate-bill plugins to the rule's "pluginentry" entry. Clicking the "addplugin" toolbar
 * item asks IsmGenPluginManager for the ISettleGenBillPlugin instances that apply to the rule's
 * "tgtentity". It turns each one into a class-name and description map and opens the
 * "ism_selectplugin" dialog with that list as JSON. The dialog's returned list comes back through
 * closedCallBack, and each selected item becomes a new entry row.
 */
package kd.scmc.ism.formplugin.config.genrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.scmc.ism.business.billgenerate.manager.IsmGenPluginManager;
import kd.sdk.scmc.ism.extpoint.ISettleGenBillPlugin;

public class SettleGenerateRulePluginEdit extends AbstractSettleGenerateRuleBaseEdit {
    private static final String BTN_ADD_PLUGIN = "addplugin";
    private static final String CB_ADD_PLUGIN = "addpluginCB";
    private static final String FORM_SELECT_PLUGIN = "ism_selectplugin";
    private static final String PARAM_PLUGIN_INFO = "plugininfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The add button lives in this toolbar, so item clicks are routed to itemClick.
        this.addItemClickListeners("advcontoolbarap11");
    }

    /**
     * 按钮点击事件
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if(BTN_ADD_PLUGIN.equals(key)){
            showSelectPluginForm();
        }
    }

    private void showSelectPluginForm() {
        //获取目标单据适用的ISettleGenBillPlugin插件
        String tgtentity = this.getEntityNumber("tgtentity");
        List<ISettleGenBillPlugin> pluginInfoList = IsmGenPluginManager.create().getApplicablePlugins(tgtentity);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_SELECT_PLUGIN);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(PARAM_PLUGIN_INFO, SerializationUtils.toJsonString(parsePlugins(pluginInfoList)));
        showParameter.setCloseCallBack(new CloseCallBack(this, CB_ADD_PLUGIN));
        this.getView().showForm(showParameter);
    }

    private List<Map<String, String>> parsePlugins(List<ISettleGenBillPlugin> plugins) {
        // Each plugin becomes an ordered map holding its runtime class name and its description();
        // an empty plugin list gives an empty list.
        List<Map<String, String>> list = new ArrayList<>(plugins.size());
        for(ISettleGenBillPlugin plugin : plugins)
        {
            Map<String, String> info = new LinkedHashMap<>(4);
            info.put("pluginclass",plugin.getClass().getName());
            info.put("plugindescription",plugin.description());
            list.add(info);
        }
        return list;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The base class handles its own callbacks first; this class reacts only to CB_ADD_PLUGIN.
        super.closedCallBack(e);
        if(CB_ADD_PLUGIN.equals(e.getActionId())){
            receiveNewPlugin(e.getReturnData());
        }
    }
    private void receiveNewPlugin(Object returnData)
    {
        // A return that isn't a list, including null, adds nothing.
        if (!(returnData instanceof List<?>))
        {
            return;
        }

        List<Map<String, String>> selected = (List<Map<String, String>>) returnData;

        for (Map<String, String> item : selected)
        {
            String description = item.get("plugindescription");
            String className = item.get("pluginclass");
            // Items with no description are skipped, but a null class name is still written.
            if (description == null)
            {
                continue;
            }
            // Rows are appended without checking existing ones, so selecting a plugin already in
            // the entry adds it again.
            int row = this.getModel().createNewEntryRow("pluginentry");
            this.getModel().setValue("pluginclass", className, row);
            this.getModel().setValue("plugindescription", description, row);
        }
        this.getView().updateView("pluginentry");
    }
}
