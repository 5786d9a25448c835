/*
 * Keeps the rows of the "botpconfig" entry consistent while a user builds an inter-organisation
 * bill generation plan, where each row links a source and a target bill type to a rule, a bill
 * generator, a field reset rule, a business flow and an optional condition. A change to an
 * upstream field clears every field that depended on it, and the F7 filters narrow each lookup by
 * the row's bill types. The condition is edited in a separate form: click() sends it the stored
 * JSON and the source bill type's number, and closedCallBack() writes the result back into three
 * row fields. A source bill type must be set on the row before the condition editor can open.
 */
package kd.scmc.ism.formplugin.config;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.helper.BizFlowShowHelper;
import kd.scmc.ism.business.helper.BotpPushHepler;
import kd.scmc.ism.business.helper.PageShowHelper;
import kd.scmc.ism.business.helper.filter.CommonFilterHelper;
import kd.scmc.ism.business.selectlistener.billmainentity.BillEnableBFM;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.control.FormUtils;
import kd.scmc.ism.formplugin.template.AbstractISMBaseFormPlugin;
import kd.scmc.ism.lang.FormLang;

/**
 * <pre>
 * 内部组织生单方案
 * </pre>
 * 
 */
public class SettleGeneratePlanEdit extends AbstractISMBaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent runs first, then only the field named here picks a handler. Keys not listed
        // in the switch change nothing else.
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        switch (key) {
            case "sourcebilltype":

                this.changeSourceBillType(e);
                break;

            case "targetbilltype":
                this.changeTargetBillType(e);

                break;

            case "botpid":
            case "tenantbotpid":
                this.changeBotpId(e);

                break;
            case "billgenerator":
                this.changeBillgeneratorId(e);

                break;
            case "condition":
                this.changeCondition(e);
                break;

            default:
                break;
        }
    }

    private void changeCondition(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the handler acts on that entry's row.
        final Object newValue = e.getChangeSet()[0].getNewValue();
        // Clearing the condition text also clears its description and the stored JSON, so no stale
        // expression is reopened in the editor.
        if (newValue == null || StringUtils.isEmpty(String.valueOf(newValue))) {
            final int index = e.getChangeSet()[0].getRowIndex();
            final IDataModel model = this.getModel();
            model.beginInit();
            model.setValue("condtionstr", null, index);
            model.setValue("condtionstr_tag", null, index);
            model.endInit();
        }
    }

    /**
     * Shared by botpid and tenantbotpid: picking either rule clears billgenerator, but neither
     * clears the other.
     */
    private void changeBotpId(PropertyChangedArgs e) {
        final int index = e.getChangeSet()[0].getRowIndex();
        final IDataModel model = this.getModel();
        // Values set between beginInit and endInit are written as initialisation, so these clears
        // do not raise their own propertyChanged calls back into this plugin.
        model.beginInit();
        model.setValue("billgenerator", null, index);
        model.endInit();
        this.getView().updateView();
    }

    /**
     * Mirror of changeBotpId: setting a bill generator clears both rule fields, so a row keeps
     * either rules or a generator, not both.
     */
    private void changeBillgeneratorId(PropertyChangedArgs e) {
        final int index = e.getChangeSet()[0].getRowIndex();
        final IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("botpid", null, index);
        model.setValue("tenantbotpid", null, index);
        model.endInit();
        this.getView().updateView();
    }

    /**
     * The source bill type drives every field after it, so the whole downstream chain is reset.
     * This includes the condition, whose fields were built from the old source type.
     */
    private void changeSourceBillType(PropertyChangedArgs e) {
        int index = e.getChangeSet()[0].getRowIndex();
        final IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("condition", null, index);
        model.setValue("condtionstr", null, index);
        model.setValue("condtionstr_tag", null, index);
        model.setValue("bizflow", null, index);
        model.setValue("targetbilltype", null, index);
        model.setValue("botpid", null, index);
        model.setValue("tenantbotpid", null, index);
        model.setValue("billgenerator", null, index);
        model.setValue("billfieldresetrule", null, index);
        model.setValue("bizflow", null, index);

        model.endInit();
        // The view is refreshed by hand because the values were set during init.
        this.getView().updateView();

    }

    /**
     * Unlike a source type change, the condition is kept here, because the condition editor offers
     * only the source type's fields.
     */
    private void changeTargetBillType(PropertyChangedArgs e) {
        final int index = e.getChangeSet()[0].getRowIndex();
        final IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("botpid", null, index);
        model.setValue("tenantbotpid", null, index);
        model.setValue("billgenerator", null, index);
        model.setValue("billfieldresetrule", null, index);
        model.setValue("bizflow", null, index);
        model.endInit();
        this.getView().updateView();
    }

    @Override
    public void registerListener(EventObject e) {
        // The target bill type gets the shared BillEnableBFM listener. The other lookups register
        // this plugin, and their filters are built per key in buildF7SelectFilter.
        this.addF7Listener(BillEnableBFM.getInstance(), "targetbilltype");
        FormUtils.addF7Listener(this, "botpid", "tenantbotpid", "sourcebilltype", "billgenerator", "billfieldresetrule",
                "settlegenrule", "bizflow");
        BizFlowShowHelper.showBizFlowDesigner(this.getView(), "bizflow");

        // Makes the condition field call click(), which opens the condition editor.
        this.addClickListeners("condition");

        BotpPushHepler.showConvertRuleEdit(this.getView(), "botpid");
        BotpPushHepler.showCtConvertRuleEdit(this.getView(), "tenantbotpid");

    }

    @Override
    protected QFilter buildF7SelectFilter(String key, BeforeF7SelectEvent e) {
        // Each case builds its filter from the row the F7 was opened on (e.getRow()), not from the
        // entry's current row.
        switch (key) {
            case "sourcebilltype":
                return this.beforeSourceBillType(e);
            case "tenantbotpid":
            case "botpid":
                return this.beforeSelectBotpId(e);
            case "billgenerator":
                return this.beforeSelectBillgeneratorId(e);
            case "billfieldresetrule":
                return this.beforeSelectBillFieldRestRule(e);
            case "bizflow":
                return this.beforeSelectBizFlow(e);

            case "settlegenrule":
                return this.beforeSelectGenRule(e);

            default:
                return null;
        }
    }

    /**
     * Without both the row's source and target bill types, nothing is listed.
     */
    private QFilter beforeSelectGenRule(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        final DynamicObject sourceBillType = (DynamicObject)this.getValue("sourcebilltype", rowIndex);
        final DynamicObject targetBillType = (DynamicObject)this.getValue("targetbilltype", rowIndex);
        if (sourceBillType == null || targetBillType == null) {
            return CommonFilterHelper.getEmptyFilter();
        }

        // For example, a source type with key 10 and a target type with key 20 list only rules
        // whose srcentity is 10 and tgtentity is 20.
        return new QFilter("srcentity", "=", sourceBillType.getPkValue()).and("tgtentity", "=",
            targetBillType.getPkValue());

    }

    /**
     * Returns the empty filter when the row has no target bill type.
     */
    private QFilter beforeSelectBizFlow(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        final DynamicObject targetBillType = (DynamicObject)this.getValue("targetbilltype", rowIndex);
        if (targetBillType == null) {
            return CommonFilterHelper.getEmptyFilter();
        }

        // Unlike the other filters, this one matches the target bill type by its number, not its
        // primary key. It also lists only flows that are published and not discarded.
        return new QFilter("type", "=", "BizFlow").and("entrabill", "=", targetBillType.getString("number"))
            .and("publish", "=", Boolean.TRUE).and("discard", "=", Boolean.FALSE);
    }

    private QFilter beforeSelectBillFieldRestRule(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        // The target bill type is read straight from the model, and its id becomes the targetbill
        // value to match. Without a target type nothing is listed.
        final DynamicObject targetBillType = (DynamicObject)this.getModel().getValue("targetbilltype", rowIndex);

        if (targetBillType != null) {
            return new QFilter("targetbill", "=", targetBillType.get("id"));
        } else {
            return CommonFilterHelper.getEmptyFilter();
        }
    }

    protected QFilter beforeSourceBillType(BeforeF7SelectEvent e) {
        // Every settlement config is loaded from cache, and the keys of their "bill" objects
        // become the only source bill types the lookup offers.
        Map<Object, DynamicObject> judgements = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlecfg",
            CommonFilterHelper.getAllFilters());

        // The keys are gathered in a set, so two configs that name the same bill add one id.
        Set<Object> billIds = new HashSet<>(judgements.size());
        for (DynamicObject judgement : judgements.values()) {
            final DynamicObject bill = judgement.getDynamicObject("bill");
            billIds.add(bill.getPkValue());

        }
        // The F7 list's caption is replaced before it is shown.
        e.getFormShowParameter().setCaption(FormLang.sourceBillObjCaption());

        return new QFilter("id", "in", billIds);

    }

    /**
     * The bill types' primary keys are compared with the rule's entity-number columns; without both
     * types on the row, nothing is listed.
     */
    protected QFilter beforeSelectBotpId(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        final DynamicObject sourceBillType = (DynamicObject)this.getValue("sourcebilltype", rowIndex);
        final DynamicObject targetBillType = (DynamicObject)this.getValue("targetbilltype", rowIndex);
        if (sourceBillType == null || targetBillType == null) {
            return CommonFilterHelper.getEmptyFilter();
        }

        // This filter serves both botpid and tenantbotpid.
        return new QFilter("sourceentitynumber", "=", sourceBillType.getPkValue()).and("targetentitynumber", "=",
            targetBillType.getPkValue());

    }

    /**
     * Returns null, so this method adds no row-based filter to the bill generator list.
     */
    private QFilter beforeSelectBillgeneratorId(BeforeF7SelectEvent e) {
        final int rowIndex = e.getRow();
        this.getValue("sourcebilltype", rowIndex);
        this.getValue("targetbilltype", rowIndex);
        return null;
    }

    @Override
    public void click(EventObject evt) {
        final String controlEventKey = FormUtils.getControlEventKey(evt);
        if ("condition".equals(controlEventKey)) {
            // The entry's current row is used here, because a click event carries no row index.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("botpconfig");

            // condtionstr_tag holds the full JSON from the last edit (null on a first edit). It is
            // passed as "formula" so the editor opens with the existing condition.
            final Object conditionJson = this.getValue("condtionstr_tag", rowIndex);
            final DynamicObject value = (DynamicObject)this.getValue("sourcebilltype", rowIndex);
            if (value == null) {
                // The early return stops super.click from running twice when no form is opened.
                super.click(evt);
                return;
            }
            final FormShowParameter param =
                PageShowHelper.getConditionParam(new CloseCallBack(this, "condition"));
            // The same app id is used on every form this plugin and the settlement log list open.
            param.setAppId("057C+RJ/1S7U");

            // 公式 即编辑表达式的组合条件
            param.getCustomParams().put("formula", conditionJson);
            // Fields come from the row's source bill type; without one, the click opens nothing.
            param.getCustomParams().put("entitynumber", value.getString("number"));
            //只展示头部字段
            param.getCustomParams().put("onlyheadfield", String.valueOf(true));
            this.getView().showForm(param);

        }
        // Runs after showForm for the condition field and for every other clicked control.
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        final String key = e.getActionId();
        if ("condition".equals(key)) {
            final String returnData = (String)e.getReturnData();
            // A null return means the editor closed without data, so the row is left unchanged.
            if (returnData == null) {
                return;
            }

            final CRCondition condition =
                (CRCondition)SerializationUtils.fromJsonString(returnData, CRCondition.class);
            // The current row is read again at close time, so the write-back goes to whichever row
            // is current then.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("botpconfig");
            IDataModel model = this.getModel();
            final String exprTran = condition.getExprTran();
            // The expression text is passed through cutStr with a bound of 250 before it is stored
            // in condition.
            model.setValue("condition", CommonUtils.cutStr(exprTran, 250), rowIndex);
            // An empty expression clears the description and JSON. A non-empty one stores the
            // localised description for display and the raw JSON for the next edit.
            if (StringUtils.isNotEmpty(exprTran)) {
                model.setValue("condtionstr", condition.getDescription().getLocaleValue(), rowIndex);
                model.setValue("condtionstr_tag", returnData, rowIndex);
            } else {
                model.setValue("condtionstr", null, rowIndex);
                model.setValue("condtionstr_tag", null, rowIndex);
            }

        }
        super.closedCallBack(e);
    }
}
