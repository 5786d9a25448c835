/*
 * List plugin for settlement log records. Each toolbar button reads the selected logs, collects
 * the settlement bill ids or numbers and trace numbers from their entries, and opens a list from
 * another form filtered by those values. Selecting nothing stops every button with a business
 * exception. After the logupdate operation the list is refreshed. After negativeop or positiveop a
 * modal result form is shown for the returned trace id. The filter panel's source type column
 * becomes a combo of bill types, using the same bill type filter that its F7 lookup applies.
 */
package kd.scmc.ism.formplugin.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.helper.BizFlowServiceHelper;
import kd.scmc.ism.business.helper.PageShowHelper;
import kd.scmc.ism.business.helper.filter.CommonF7SelectFilterHelper;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.utils.control.FormUtils;
import kd.scmc.ism.lang.FormLang;

/**
 * <pre>
 * 结算日志拓展插件
 * </pre>
 * 
 */
public class SettleLogListEdit extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        // The parent's item handling runs before any of the button keys are matched.
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if ("checkjoblog".equals(itemKey)) {
            this.checkTask();
        } else if ("checkjoberrolog".equals(itemKey)) {
            this.checkErroTask();
        }

        else if ("chekchistbizflow".equals(itemKey)) {
            this.checkHistBizFlow();
        }

        else if ("checkexecutionflow".equals(itemKey)) {
            this.checkExecutionFlow();
        }

        else if ("checkerroflow".equals(itemKey)) {
            this.checkErroFlow();
        } else if ("checkjoberroinglog".equals(itemKey)) {
            this.checkErroingTaskLog();
        }

    }

    /**
     * 查看失败业务流后台任务
     */
    private void checkErroFlow() {
        // Reads settlebillid with getString, and these ids are matched against the dead-letter
        // jobs' businesskey.
        DynamicObjectCollection settleLogInfos = this.getSelectedLogInfo();

        List<String> settleBillIds = new ArrayList<>(settleLogInfos.size());
        for (DynamicObject logInfo : settleLogInfos) {
            settleBillIds.add(logInfo.getString("settlebillid"));
        }

        final ListShowParameter param =
            PageShowHelper.getBaseDataListParam("wf_deadletterjob", new QFilter(
                "businesskey", "in", settleBillIds));
        param.setAppId("057C+RJ/1S7U");
        this.getView().showForm(param);

    }

    /**
     * 查看业务流历史
     */
    private void checkHistBizFlow() {

        // Historical processes are matched by businesskey against the selected settlement bill
        // ids.
        final ListShowParameter param =
            PageShowHelper.getBaseDataListParam("bpm_historicalprocess", new QFilter(
                "businesskey", "in", this.getSelectedVBillIds()));

        param.setAppId("057C+RJ/1S7U");
        this.getView().showForm(param);

    }

    /**
     * 查看执行流程
     */
    private void checkExecutionFlow() {
        // The bill numbers and trace numbers are gathered into two separate lists.
        DynamicObjectCollection settleLogInfos = this.getSelectedLogInfo();

        List<String> settleBillIds = new ArrayList<>(settleLogInfos.size());
        List<String> biztracenos = new ArrayList<>(settleLogInfos.size());

        for (DynamicObject logInfo : settleLogInfos) {
            biztracenos.add(logInfo.getString("biztraceno"));
            settleBillIds.add(logInfo.getString("settlebillno"));

        }

        // The two "in" conditions are independent. Logs (A, t1) and (B, t2) also match an
        // execution with bill A and trace t2.
        final ListShowParameter param =
            PageShowHelper.getBaseDataListParam("wf_execution_tree",
                new QFilter("billno", "in", settleBillIds).and("biztraceno", "in", biztracenos));
        param.setAppId("057C+RJ/1S7U");
        this.getView().showForm(param);

    }

    /**
     * 查看任务记录
     */
    private void checkTask() {

        // The settlement bill ids are compared with the task's job column. No app id is set,
        // unlike the flow lists.
        this.getView().showForm(
            PageShowHelper.getBaseDataListParam("sch_task",
                new QFilter("job", "in", this.getSelectedVBillIds())));
    }

    /**
     * 查看失败任务记录
     */
    private void checkErroTask() {
        this.getView().showForm(
            PageShowHelper.getBaseDataListParam("sch_errorjob",
                new QFilter("fjobid", "in", this.getSelectedVBillIds())));
    }

    /**
     * 查看失败中的任务记录
     */
    private void checkErroingTaskLog() {
        // The result is a fresh list, so removing ids from it below changes nothing else.
        List<String> vBillIds = this.getSelectedVBillIds();
        List<String> finOrRunBillIds = new ArrayList<>(16);
        finOrRunBillIds.addAll(BizFlowServiceHelper.getRunningBizFlowByBillIds(vBillIds));
        finOrRunBillIds.addAll(BizFlowServiceHelper.getFinishedBizFlowByBillIds(vBillIds));

        // Keeps only bills with neither a running nor a finished flow. For example, selected [1,
        // 2, 3] with 1 running and 3 finished leaves [2].
        vBillIds.removeAll(finOrRunBillIds);
        this.getView().showForm(
            PageShowHelper.getBaseDataListParam("sch_errorjob",
                new QFilter("fjobid", "in", vBillIds)));
    }

    /**
     * 获取已选中单据Id
     */
    private List<String> getSelectedVBillIds() {

        DynamicObjectCollection settleLogInfos = this.getSelectedLogInfo();

        List<String> settleBillIds = new ArrayList<>(settleLogInfos.size());
        for (DynamicObject logInfo : settleLogInfos) {
            // The id is read as a long and turned into a string, so these ids match the
            // string-keyed filters above.
            settleBillIds.add(String.valueOf(logInfo.getLong("settlebillid")));
        }

        return settleBillIds;
    }

    private DynamicObjectCollection getSelectedLogInfo() {

        final ListSelectedRowCollection rows = this.getSelectedRows();
        if (rows != null && !rows.isEmpty()) {
            // Each primary key is cast to Long, so the list's keys must be Long values. The set
            // means a key listed twice is queried once.
            final Set<Long> ids = new HashSet<>(rows.size());
            for (ListSelectedRow row : rows) {
                ids.add((Long)row.getPrimaryKeyValue());
            }

            // biztraceno comes from the log header. settlebillid and settlebillno are named
            // through SettleLogConsts.buildEntryFields.
            DynamicObjectCollection settleLogInfos =
                QueryServiceHelper.query("ism_settlelog",
                    "biztraceno," + SettleLogConsts.buildEntryFields("settlebillid", "settlebillno"),
                    new QFilter("id", "in", ids).toArray());

            return settleLogInfos;
        } else {
            // Every toolbar action goes through here, so an empty selection shows the select-data
            // prompt instead of opening a form.
            throw new KDBizException(FormLang.plsSelectData());
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (operateKey.equals("logupdate")) {
            this.getView().invokeOperation("refresh");
        } else if ("negativeop".equals(operateKey) || "positiveop".equals(operateKey)) {
            // The operation's custom data must carry a "traceId", which is handed to the result
            // form.
            this.showMsgForm((String)args.getOperationResult().getCustomData().get("traceId"));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (final FilterColumn filterColumn : columns) {
            // Only the source type name column is changed: it becomes an enum whose items show
            // each bill type's name and use its id as the value.
            if ("sourcetype.name".equals(filterColumn.getFieldName())) {
                final DynamicObjectCollection judgements = QueryServiceHelper.query("bos_billmainentity",
                    "id,name", CommonF7SelectFilterHelper.getSettleJudgeBillTypeFilter().toArray());
                List<ComboItem> combos =
                    FormUtils.getComboItemFromObj(judgements, "name", "id");
                CommonFilterColumn orgColumn = ((CommonFilterColumn)filterColumn);
                orgColumn.setComboItems(combos);
                orgColumn.setType("enum");
            }

        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("sourcetype.id".equals(args.getFieldName())) {
            // The F7 on the source type id gets the same settle-judge bill type filter as the
            // combo above, so both offer the same bill types.
            args.addCustomQFilter(CommonF7SelectFilterHelper.getSettleJudgeBillTypeFilter());
        }

    }

    private void showMsgForm(String failInfo) {
        final FormShowParameter showParameter = new FormShowParameter();
        // The result form is modal and is parented to this list page.
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setFormId("ism_virtualbill_opresult");
        showParameter.setCustomParam("traceId", failInfo);
        final OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(openStyle);
        this.getView().showForm(showParameter);

    }

}
