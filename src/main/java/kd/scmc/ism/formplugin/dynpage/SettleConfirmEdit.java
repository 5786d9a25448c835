/*
 * Builds the settlement confirmation result page when the form's data is first created. It gathers
 * success, bill-failure and entry-failure records from the task log rows of an optional batch id,
 * and appends failure lists passed as JSON strings in the show parameters. showExecuteInfo then
 * fills three entry grids, each capped at 1000 rows. It sets the summary labels from sets of
 * distinct bill numbers that collectBillNos extracts from every record, including records beyond
 * the cap.
 */
package kd.scmc.ism.formplugin.dynpage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.lang.FormLang;

public class SettleConfirmEdit extends AbstractFormPlugin {

    private static final String BILL_ENTRY_KEY = "billdetail";
    private static final String ENTRY_ENTRY_KEY = "entrydetail";
    private static final String SUCCESS_ENTRY_KEY = "successdetail";
    /**
     * Upper limit on grid rows per entry; records past it are not shown but still count toward the
     * label totals.
     */
    private static final int MAX_DISPLAY_ROWS = 1000;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The batch id is optional; without it only the failure lists passed as parameters are
        // shown, and the success grid stays empty.
        Object batchIdObj = customParams.get("batchid");

        JSONArray allSuccessList = new JSONArray();
        JSONArray allBillFailList = new JSONArray();
        JSONArray allEntryFailList = new JSONArray();

        // batchid存在：从ism_tasklog中根据batchid直接加载明细
        if (batchIdObj != null) {
            // Going through String.valueOf lets the id arrive as a number or a numeric string; a
            // non-numeric value throws NumberFormatException.
            long batchId = Long.parseLong(String.valueOf(batchIdObj));
            // Only the taskexecuteinfo_tag field is loaded; several logs can share a batch id, and
            // their lists are concatenated in load order.
            DynamicObject[] taskLogs = BusinessDataServiceHelper.load("ism_tasklog", "taskexecuteinfo_tag",
                new QFilter("batchid", "=", batchId).toArray());
            for (DynamicObject taskLog : taskLogs) {
                String executeInfoTag = taskLog.getString("taskexecuteinfo_tag");
                if (!StringUtils.isEmpty(executeInfoTag)) {
                    // Each tag is a JSON object holding up to three arrays; an absent array is
                    // skipped rather than treated as an error.
                    JSONObject resultDetail = JSONObject.parseObject(executeInfoTag);
                    if (resultDetail != null) {
                        JSONArray successArr = resultDetail.getJSONArray("confirmSuccessList");
                        if (successArr != null) allSuccessList.addAll(successArr);
                        JSONArray billFailArr = resultDetail.getJSONArray("confirmBillFailList");
                        if (billFailArr != null) allBillFailList.addAll(billFailArr);
                        JSONArray entryFailArr = resultDetail.getJSONArray("confirmEntryFailList");
                        if (entryFailArr != null) allEntryFailList.addAll(entryFailArr);
                    }
                }
            }
        }

        // 从参数中解析失败数据并合并
        String confirmBillFailStr = (String) customParams.get("confirmBillFailList");
        // Parameter failure lists are appended after the log-derived ones, so rows from the logs
        // come first in the grids; no success list is read from the parameters.
        if (StringUtils.isNotEmpty(confirmBillFailStr)) {
            JSONArray paramBillFail = JSONArray.parseArray(confirmBillFailStr);
            if (paramBillFail != null) {
                allBillFailList.addAll(paramBillFail);
            }
        }

        String confirmEntryFailStr = (String) customParams.get("confirmEntryFailList");
        if (StringUtils.isNotEmpty(confirmEntryFailStr)) {
            JSONArray paramEntryFail = JSONArray.parseArray(confirmEntryFailStr);
            if (paramEntryFail != null) {
                allEntryFailList.addAll(paramEntryFail);
            }
        }

        showExecuteInfo(allSuccessList, allBillFailList, allEntryFailList);
    }

    /**
     * Clears all three grids before filling, so rows are created from index 0 and setValue indexes
     * line up with them. Each section fills its first min(n, 1000) rows and then only feeds the
     * remaining records into its bill-number set.
     */
    private void showExecuteInfo(JSONArray allSuccessList, JSONArray allBillFailList, JSONArray allEntryFailList) {
        IDataModel model = this.getView().getModel();

        model.deleteEntryData(SUCCESS_ENTRY_KEY);
        model.deleteEntryData(BILL_ENTRY_KEY);
        model.deleteEntryData(ENTRY_ENTRY_KEY);

        // ===== 成功明细(successdetail) =====
        Set<String> successBillNos = new HashSet<>(16);
        // 全量收集成功单据号
        if (!allSuccessList.isEmpty()) {
            // For example, 1500 success records create 1000 rows (indexes 0–999), while records
            // 1000–1499 only add bill numbers.
            int successDisplaySize = Math.min(allSuccessList.size(), MAX_DISPLAY_ROWS);
            // 只用前 successDisplaySize 条创建界面行
            model.batchCreateNewEntryRow(SUCCESS_ENTRY_KEY, successDisplaySize);
            // 前 successDisplaySize 条：创建界面行并填充数据
            for (int i = 0; i < successDisplaySize; i++) {
                JSONObject item = allSuccessList.getJSONObject(i);
                String supNo = item.getString("supNo");
                String demNo = item.getString("demNo");

                model.setValue("supplysuccessno", supNo, i);
                model.setValue("demandsuccessno", demNo, i);
                // Every success row gets the fixed status value "1".
                model.setValue("status", "1", i);

                collectBillNos(successBillNos, supNo);
                collectBillNos(successBillNos, demNo);
            }
            // 超出 successDisplaySize 条：只收集单据号，不创建界面行
            for (int i = successDisplaySize; i < allSuccessList.size(); i++) {
                JSONObject item = allSuccessList.getJSONObject(i);
                collectBillNos(successBillNos, item.getString("supNo"));
                collectBillNos(successBillNos, item.getString("demNo"));
            }
        }

        // ===== 单据失败明细(billdetail) =====
        Set<String> billFailNos = new HashSet<>(16);
        if (!allBillFailList.isEmpty()) {
            // 先限制显示条数
            int billFailDisplaySize = Math.min(allBillFailList.size(), MAX_DISPLAY_ROWS);
            // 只创建实际需要显示的条数
            model.batchCreateNewEntryRow(BILL_ENTRY_KEY, billFailDisplaySize);
            // 前 billFailDisplaySize 条：创建界面行并填充数据
            for (int i = 0; i < billFailDisplaySize; i++) {
                JSONObject item = allBillFailList.getJSONObject(i);
                String supNo = item.getString("supNo");
                String demNo = item.getString("demNo");

                model.setValue("supplyno", supNo, i);
                model.setValue("demandno", demNo, i);
                model.setValue("billfailcause", item.getString("failCause"), i);
                // The same failure cause is written both to the field and to its _tag counterpart.
                model.setValue("billfailcause_tag", item.getString("failCause"), i);

                collectBillNos(billFailNos, supNo);
                collectBillNos(billFailNos, demNo);
            }
            // 超出 billFailDisplaySize 条：只收集单据号，不创建界面行
            for (int i = billFailDisplaySize; i < allBillFailList.size(); i++) {
                JSONObject item = allBillFailList.getJSONObject(i);
                collectBillNos(billFailNos, item.getString("supNo"));
                collectBillNos(billFailNos, item.getString("demNo"));
            }
        }

        // ===== 分录失败明细(entrydetail) =====
        Set<String> entryFailNos = new HashSet<>(16);
        if (!allEntryFailList.isEmpty()) {
            // 先限制显示条数
            int entryFailDisplaySize = Math.min(allEntryFailList.size(), MAX_DISPLAY_ROWS);
            // 只创建实际需要显示的条数
            model.batchCreateNewEntryRow(ENTRY_ENTRY_KEY, entryFailDisplaySize);
            // 前 entryFailDisplaySize 条：创建界面行并填充数据
            for (int i = 0; i < entryFailDisplaySize; i++) {
                JSONObject item = allEntryFailList.getJSONObject(i);
                String supNo = item.getString("supNo");
                String demNo = item.getString("demNo");

                model.setValue("entrysupplyno", supNo, i);
                model.setValue("entrydemandno", demNo, i);
                model.setValue("entryfailcause", item.getString("failCause"), i);
                model.setValue("entryfailcause_tag", item.getString("failCause"), i);

                collectBillNos(entryFailNos, supNo);
                collectBillNos(entryFailNos, demNo);
            }
            // 超出 entryFailDisplaySize 条：只收集单据号，不创建界面行
            for (int i = entryFailDisplaySize; i < allEntryFailList.size(); i++) {
                JSONObject item = allEntryFailList.getJSONObject(i);
                collectBillNos(entryFailNos, item.getString("supNo"));
                collectBillNos(entryFailNos, item.getString("demNo"));
            }
        }

        // === 统计汇总 ===
        Set<String> allFailNos = new HashSet<>(16);
        // A bill that failed at both bill and entry level counts once in the failure total.
        allFailNos.addAll(billFailNos);
        allFailNos.addAll(entryFailNos);
        // Total is the union of the success and failure sets, so a bill in both is counted once in
        // the total but in both other labels. For example, success {A, B} and fail {B, C} give
        // total 3, success 2 and fail 2.
        Set<String> allBillNos = new HashSet<>(16);
        allBillNos.addAll(successBillNos);
        allBillNos.addAll(allFailNos);
        ((Label) this.getView().getControl("totallabel")).setText(String.valueOf(allBillNos.size()));
        ((Label) this.getView().getControl("successlabel")).setText(String.valueOf(successBillNos.size()));
        ((Label) this.getView().getControl("faillabel")).setText(String.valueOf(allFailNos.size()));
        ((Label) this.getView().getControl("billsuccessnum")).setText(String.valueOf(successBillNos.size()));
        ((Label) this.getView().getControl("billfailnum")).setText(String.valueOf(billFailNos.size()));
        ((Label) this.getView().getControl("entryfailnum")).setText(String.valueOf(entryFailNos.size()));
    }

    /**
     * 从明细字符串中收集单据编号
     *
     * 解析规则：按换行拆分，每行中查找 " " + 行号多语言字符串 的位置，
     * 单据编号 = 该位置之前的部分；找不到时取整行
     *
     * @param billNos 单据编号收集集合
     * @param displayStr 明细显示字符串
     */
    private void collectBillNos(Set<String> billNos, String displayStr) {
        // A null or empty string adds nothing.
        if (displayStr == null || displayStr.isEmpty()) {
            return;
        }
        String[] lines = displayStr.split("\n");
        for (String line : lines) {
            // 查找行号标识在字符串中最后出现的位置
            int rowIdx = line.lastIndexOf(" " + FormLang.rowNoField());
            String billNo;
            if (rowIdx > 0) {
                // 找到行号标识，单据编号为其之前的部分
                billNo = line.substring(0, rowIdx).trim();
            } else {
                // 没行号
                billNo = line.trim();
            }
            // Blank lines are skipped, and the set removes duplicates across lines and records.
            if (!billNo.isEmpty()) {
                billNos.add(billNo);
            }
        }
    }

}
