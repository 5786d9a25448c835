/*
 * Popup that shows a caller-supplied list of plugins and returns the ones the user ticks. When the
 * form's data is created, a JSON list passed as a custom show parameter is parsed and written into
 * the entry grid in a single batch. The OK button reads the ticked rows back from the model and
 * returns them to the parent view as a list of string maps. Cancel only closes the popup, and both
 * buttons close it.
 */
package kd.scmc.ism.formplugin.dynpage.popup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择插件弹窗
 * 
 */
public class PluginSelectFormEdit extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIELD_PLUGIN_CLASS = "pluginclass";
    private static final String FIELD_PLUGIN_DESC = "plugindescription";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Custom show parameter holding a JSON array of objects keyed by the two field names above.
     */
    private static final String PARAM_PLUGIN_INFO = "plugininfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 将传入的插件信息填充到分录
        String pluginInfoJson = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_PLUGIN_INFO);
        if (pluginInfoJson == null || pluginInfoJson.isEmpty()) {
            return;
        }

        // Each element is read as a map whose keys must match the field keys, so the caller's JSON
        // has to use "pluginclass" and "plugindescription" as property names.
        List<Map<String, String>> pluginList = SerializationUtils.fromJsonString(pluginInfoJson, List.class);
        if (pluginList == null || pluginList.isEmpty()) {
            return;
        }

        // Item i of the input becomes entry row i, so two input items fill rows 0 and 1 in input
        // order.
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < pluginList.size(); i++) {
            Map<String, String> pluginMap = pluginList.get(i);
            vs.set(FIELD_PLUGIN_CLASS, pluginMap.get(FIELD_PLUGIN_CLASS), i);
            vs.set(FIELD_PLUGIN_DESC, pluginMap.get(FIELD_PLUGIN_DESC), i);
        }

        // The delete and batch insert sit between beginInit and endInit so the rows load as
        // initial data, and deleting first clears any rows the entry already holds.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        this.getModel().endInit();
    }

    @Override
    public void click(EventObject evt) {

        String key = ((Control)evt.getSource()).getKey();

        if (BTN_OK.equalsIgnoreCase(key)) {
            this.clickBtnOk();
        } else if (BTN_CANCEL.equalsIgnoreCase(key)) {
            this.getView().close();
        } else {
            super.click(evt);
        }

    }

    private void clickBtnOk() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRY_ENTITY);
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        // With nothing ticked the popup closes and returns no data to the parent.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().close();
            return;
        }

        List<Map<String, String>> result = new ArrayList<>(selectedRows.length);
        for (int rowIndex : selectedRows) {
            Object pluginDesc = this.getModel().getValue(FIELD_PLUGIN_DESC, rowIndex);
            // A row with no description is left out of the result, while a missing class is sent
            // as an empty string.
            if (pluginDesc == null) {
                continue;
            }

            Map<String, String> row = new HashMap<>(4);
            row.put(FIELD_PLUGIN_DESC, pluginDesc.toString());

            Object pluginClass = this.getModel().getValue(FIELD_PLUGIN_CLASS, rowIndex);
            row.put(FIELD_PLUGIN_CLASS, pluginClass != null ? pluginClass.toString() : "");
            result.add(row);
        }
        // Returned even when every selected row was skipped, in which case the parent receives an
        // empty list.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
