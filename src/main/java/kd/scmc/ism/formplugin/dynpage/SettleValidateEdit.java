/*
 * Shows the settlement validation result page when the form's data is first created. It reads
 * totalCount and failCount from the show parameters, defaulting each to 0, and sets the summary
 * labels with success = total − fail. It then deserializes the bill and entry failure lists from
 * JSON strings. Each list is sorted by srcNo descending, counted by distinct srcNo for its failure
 * label, and written to its grid up to 1000 rows.
 */
package kd.scmc.ism.formplugin.dynpage;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SettleValidateEdit extends AbstractFormPlugin {

    private static final String BILL_ENTRY_KEY = "billdetail";
    private static final String ENTRY_ENTRY_KEY = "entrydetail";
    private static final int MAX_DISPLAY_ROWS = 1000;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The parameters must arrive as Integer objects for this cast; an absent key counts as 0.
        int totalCount = customParams.get("totalCount") != null ? (Integer) customParams.get("totalCount") : 0;
        int failCount = customParams.get("failCount") != null ? (Integer) customParams.get("failCount") : 0;
        // For example, totalCount 10 and failCount 3 give 7 successes.
        int successCount = totalCount - failCount;

        IDataModel model = getModel();
        // Both grids are cleared so created rows start at index 0, matching the setValue indexes
        // below.
        model.deleteEntryData(BILL_ENTRY_KEY);
        model.deleteEntryData(ENTRY_ENTRY_KEY);

        ((Label) this.getView().getControl("totallabel")).setText(String.valueOf(totalCount));
        ((Label) this.getView().getControl("successlabel")).setText(String.valueOf(successCount));
        ((Label) this.getView().getControl("faillabel")).setText(String.valueOf(failCount));
        ((Label) this.getView().getControl("billsuccessnum")).setText(String.valueOf(successCount));

        // 显示单据校验失败明细
        String billFailListStr = (String) customParams.get("billFailList");
        // A missing parameter gives a null list, which sets the bill failure label to "0" and
        // leaves the grid empty.
        List<Map<String, String>> billFailList = billFailListStr != null ? (List) SerializationUtils.fromJsonString(billFailListStr, List.class) : null;
        if (billFailList != null && !billFailList.isEmpty()) {
            // Sorts descending by srcNo, treating null as "", so entries without a source number
            // sort last. For example, B, null, A becomes B, A, null.
            billFailList.sort((a, b) -> {
                String srcA = a.get("srcNo") != null ? a.get("srcNo") : "";
                String srcB = b.get("srcNo") != null ? b.get("srcNo") : "";
                return srcB.compareTo(srcA);
            });
            // Distinct source numbers are counted over the whole list, not just the displayed
            // rows; null srcNo entries count as one value.
            Set<String> billFailSrcNos = new HashSet<>(16);
            for (Map<String, String> item : billFailList) {
                billFailSrcNos.add(item.get("srcNo"));
            }
            ((Label) this.getView().getControl("billfailnum")).setText(String.valueOf(billFailSrcNos.size()));

            // Rows are capped at 1000 after sorting, so the highest source numbers are the ones
            // shown.
            int billDisplaySize = Math.min(billFailList.size(), MAX_DISPLAY_ROWS);
            model.batchCreateNewEntryRow(BILL_ENTRY_KEY, billDisplaySize);
            for (int i = 0; i < billDisplaySize; ++i) {
                Map<String, String> item = billFailList.get(i);
                model.setValue("billsrcno", item.get("srcNo"), i);
                model.setValue("billfailcause", item.get("failCause"), i);
                model.setValue("billfailcause_tag", item.get("failCause"), i);
                model.setValue("billopadvice", item.get("opAdvice"), i);
            }
        } else {
            ((Label) this.getView().getControl("billfailnum")).setText("0");
        }

        // 显示分录校验失败明细
        String entryFailListStr = (String) customParams.get("entryFailList");
        List<Map<String, String>> entryFailList = entryFailListStr != null ? (List) SerializationUtils.fromJsonString(entryFailListStr, List.class) : null;
        if (entryFailList != null && !entryFailList.isEmpty()) {
            entryFailList.sort((a, b) -> {
                String srcA = a.get("srcNo") != null ? a.get("srcNo") : "";
                String srcB = b.get("srcNo") != null ? b.get("srcNo") : "";
                return srcB.compareTo(srcA);
            });
            // Entry failures are counted by distinct source bill, not by row: two failed rows of
            // one bill count as 1.
            Set<String> entryFailSrcNos = new HashSet<>(16);
            for (Map<String, String> item : entryFailList) {
                entryFailSrcNos.add(item.get("srcNo"));
            }
            ((Label) this.getView().getControl("entryfailnum")).setText(String.valueOf(entryFailSrcNos.size()));

            int entryDisplaySize = Math.min(entryFailList.size(), MAX_DISPLAY_ROWS);
            model.batchCreateNewEntryRow(ENTRY_ENTRY_KEY, entryDisplaySize);
            for (int i = 0; i < entryDisplaySize; ++i) {
                Map<String, String> item = entryFailList.get(i);
                model.setValue("entrysrcno", item.get("srcNo"), i);
                // Only entry failures carry a row number, written to both the field and its _tag
                // counterpart.
                model.setValue("entryrowno", item.get("rowNo"), i);
                model.setValue("entryrowno_tag", item.get("rowNo"), i);
                model.setValue("entryfailcause", item.get("failCause"), i);
                model.setValue("entryfailcause_tag", item.get("failCause"), i);
                model.setValue("entryopadvice", item.get("opAdvice"), i);
            }
        } else {
            ((Label) this.getView().getControl("entryfailnum")).setText("0");
        }
    }

}
