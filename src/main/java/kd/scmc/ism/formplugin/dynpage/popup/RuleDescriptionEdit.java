/*
 * Popup that shows a caller-supplied list of rules and returns the ones the user ticks. When the
 * form's data is created, a JSON list from a custom show parameter is parsed into the entry grid,
 * one row per item and three fields per row. The OK button collects the ticked rows from the model
 * into string maps and returns them to the parent view. Cancel only closes the popup, and both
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
 * 选择规则弹窗
 * 
 */
public class RuleDescriptionEdit extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIELD_RULE_KEY = "rulekey";
    private static final String FIELD_RULE_DESC = "ruledescription";
    private static final String FIELD_RULE_FIELD = "rulefield";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Custom show parameter holding a JSON array of objects keyed by the three field names above.
     */
    private static final String PARAM_RULE_INFO = "ruleinfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 将传入的规则信息填充到分录
        String ruleInfoJson = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_RULE_INFO);
        if (ruleInfoJson == null || ruleInfoJson.isEmpty()) {
            return;
        }

        // Elements are read as maps, so the JSON property names must equal the field keys
        // "rulekey", "ruledescription" and "rulefield".
        List<Map<String, String>> ruleList = SerializationUtils.fromJsonString(ruleInfoJson, List.class);
        if (ruleList == null || ruleList.isEmpty()) {
            return;
        }

        // Item i fills entry row i, so three input items give rows 0, 1 and 2 in input order.
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < ruleList.size(); i++) {
            Map<String, String> ruleMap = ruleList.get(i);
            vs.set(FIELD_RULE_KEY, ruleMap.get(FIELD_RULE_KEY), i);
            vs.set(FIELD_RULE_DESC, ruleMap.get(FIELD_RULE_DESC), i);
            vs.set(FIELD_RULE_FIELD, ruleMap.get(FIELD_RULE_FIELD), i);
        }

        // Clearing and refilling inside beginInit and endInit loads the rows as initial data and
        // leaves no earlier rows in the entry.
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
        // With no ticked rows the popup closes without returning anything to the parent.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().close();
            return;
        }

        List<Map<String, String>> result = new ArrayList<>(selectedRows.length);
        for (int rowIndex : selectedRows) {
            Object ruleKey = this.getModel().getValue(FIELD_RULE_KEY, rowIndex);
            // The rule key decides whether a row is returned: a row without a key is dropped,
            // while a missing description or field is sent as an empty string.
            if (ruleKey == null) {
                continue;
            }

            Map<String, String> row = new HashMap<>(4);
            row.put(FIELD_RULE_KEY, ruleKey.toString());

            Object ruleDesc = this.getModel().getValue(FIELD_RULE_DESC, rowIndex);
            row.put(FIELD_RULE_DESC, ruleDesc != null ? ruleDesc.toString() : "");

            Object ruleField = this.getModel().getValue(FIELD_RULE_FIELD, rowIndex);
            row.put(FIELD_RULE_FIELD, ruleField != null ? ruleField.toString() : "");
            result.add(row);
        }
        // Sent even if every selected row was dropped, in which case the parent gets an empty
        // list.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
