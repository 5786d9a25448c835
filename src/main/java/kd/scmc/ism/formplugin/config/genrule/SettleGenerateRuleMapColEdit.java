/*
 * Edits the column-mapping entry "colsmap" of a settlement generate rule. Clicking "valuedesc" on
 * a row opens one of two dialogs, chosen by that row's "selectvalue". For "0" or "1" it opens a
 * field picker, built from "srcentity" or from "ism_settlerelations" narrowed by
 * RelationEntryFilter. For "2" it opens a constant-input dialog based on the target field.
 * closedCallBack then writes valuedesc, valuekey, valuekeyinfo and valuekeyinfo_tag on the entry's
 * current row. The same four fields are cleared when selectvalue changes or the "clear" operation
 * runs.
 */
package kd.scmc.ism.formplugin.config.genrule;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.business.helper.InputConstsHelper;
import kd.scmc.ism.common.model.args.InputConstsResult;
import kd.scmc.ism.formplugin.config.genrule.fieldfilter.ITreeNodeFilter;
import kd.scmc.ism.formplugin.config.genrule.fieldfilter.RelationEntryFilter;
import kd.scmc.ism.lang.FormLang;

import org.apache.commons.lang3.StringUtils;

public class SettleGenerateRuleMapColEdit extends AbstractSettleGenerateRuleBaseEdit {
    /**
     * Action id for the field-picker dialog; closedCallBack treats every other action id as a
     * constant-input result.
     */
    private static final String SOURCE_BILL_COL_CB = "sourceBillColCB";
    private static final String CONSTS_CB = "constsCB";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both controls are listened to, but click only acts on "valuedesc".
        this.addClickListeners("targetobjcolno","valuedesc");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "valuedesc":
                clickValueDesc(evt);
                break;
        }
    }

    private void clickValueDesc(EventObject evt) {
        int row = this.getModel().getEntryCurrentRowIndex("colsmap");
        String selectValue = (String)getValue("selectvalue",row);
        // Values other than "0", "1" and "2" open nothing.
        switch (selectValue){
            case "0":
            case "1":
                clickSourceBillCol(evt,row);
                break;
            case "2":
                clickConsts(row);
                break;
        }
    }

    /**
     * 修改常量值
     * @param row
     */
    private void clickConsts(int row) {
        String targetObjCol = getStrValue("targetobjcol", row);
        if(StringUtils.isEmpty(targetObjCol)){
            this.getView().showTipNotification(FormLang.targetFieldCannotBeEmpty());
            return;
        }
        // The constant last stored on the row is handed to the dialog as its starting value.
        String srcValue = (String)this.getModel().getValue("valuekeyinfo_tag",row);
        MainEntityType entityType = this.getMainEntityType("tgtentity");
        IDataEntityProperty prop = entityType.findProperty(targetObjCol);
        InputConstsHelper.showInputConsts(this,getView(),prop,CONSTS_CB,srcValue);
    }

    private void clickSourceBillCol(EventObject evt,int row) {
        IDataModel model = this.getModel();
        String selectValue = (String)this.getValue("selectvalue",row);
        String col = (String)this.getValue("targetobjcol", row);

        //构建要匹配的属性
        MainEntityType tgtentity = this.getMainEntityType("tgtentity");
        IDataEntityProperty pro = tgtentity.findProperty(col);
        // The picker needs a target property to match against, so an empty or unknown target field
        // stops here with an exception.
        if(pro == null){
            throw new KDBizException(FormLang.fieldNotExist());
        }
        MainEntityType dataEntityType = null;
        //根据来源类型，选择不同的来源表
        ITreeNodeFilter treeNodeFilter = null;
        // The chosen source decides which entity's fields are offered; only the
        // settlement-relations tree gets pruned.
        if("0".equals(selectValue)){
            dataEntityType = this.getMainEntityType("srcentity");
        }else if("1".equals(selectValue)){
            dataEntityType = MetadataServiceHelper.getDataEntityType("ism_settlerelations");
            treeNodeFilter = new RelationEntryFilter();
        }else{
            return;
        }

        // 根据指定的目标字段，筛选具有匹配字段的数据实体，供用户选择
        PropTreeBuildOption ops = getColMatchTreeOp(pro);
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, ops);
        if (treeNodeFilter != null){
            treeNodeFilter.filter(srcBillNode);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The picker form receives the whole tree as a JSON custom parameter named "treenodes".
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, SOURCE_BILL_COL_CB));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds options that match against the given property and leave out the primary key,
     * non-physical fields, child entities and base-data reference properties.
     */
    private PropTreeBuildOption getColMatchTreeOp(IDataEntityProperty pro) {
        PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.setMatchedProperty(pro);
        ops.setIncludePKField(false);
        ops.setOnlyPhysicsField(true);
        ops.setIncludeChildEntity(false);
        ops.setIncludeBDRefProp(false);
        return ops;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        switch (actionId){
            case SOURCE_BILL_COL_CB:
                this.sourceBillColCloseCallBack(e);
                break;
            default:
                // InputConstsHelper decides whether the event carries a constant result; a null
                // result leaves the row unchanged.
                setConstValue(e);
        }
    }

    /**
     * The constant itself goes into valuekey, valuekeyinfo and valuekeyinfo_tag, and its readable
     * description goes into valuedesc, on the entry's current row.
     */
    private void setConstValue(ClosedCallBackEvent e) {
        InputConstsResult inputConstsResult = InputConstsHelper.getInputConstsResult(e);
        if(inputConstsResult != null){
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("colsmap");
            model.setValue("valuedesc",inputConstsResult.getConstsDes(),rowIndex);
            model.setValue("valuekey",inputConstsResult.getConsts(), rowIndex);
            model.setValue("valuekeyinfo",inputConstsResult.getConsts(), rowIndex);
            model.setValue("valuekeyinfo_tag",inputConstsResult.getConsts(), rowIndex);
        }
    }

    private void sourceBillColCloseCallBack(ClosedCallBackEvent e) {
        String returnCol = (String)e.getReturnData();
        // A blank return means no field was chosen, so the row keeps its old mapping.
        if (StringUtils.isBlank(returnCol)) {
            return;
        }

        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex("colsmap");
        String selectValue = (String)this.getModel().getValue("selectvalue");
        // The source entity is resolved again the same way as when the picker was opened, so the
        // returned key can be looked up on it.
        MainEntityType dataEntityType = null;
        //根据来源类型，选择不同的来源表
        if("0".equals(selectValue)){
            dataEntityType = this.getMainEntityType("srcentity");
        }else if("1".equals(selectValue)){
            dataEntityType = MetadataServiceHelper.getDataEntityType("ism_settlerelations");
        }else{
            return;
        }
        IDataEntityProperty property = dataEntityType.findProperty(returnCol);
        if(property == null){
            throw new KDBizException(FormLang.fieldError());
        }
        //进行赋值
        model.beginInit();
        model.setValue("valuekey", returnCol, row);
        IDataEntityType parent = property.getParent();
        String valueDesc = null;
        String valueKeyInfo = null;
        // A field inside an entry is qualified by the entry. For example, field "qty" in entry
        // "billentry" gives valuekeyinfo "billentry.qty" and a description made of both display
        // names joined by a dot. A header field uses its own name only.
        if(parent instanceof EntryType){
            valueDesc = parent.getDisplayName().getLocaleValue()+"."+property.getDisplayName().getLocaleValue();
            valueKeyInfo = parent.getName()+"."+property.getName();
        }else{
            valueDesc = property.getDisplayName().getLocaleValue();
            valueKeyInfo = property.getName();
        }
        model.setValue("valuedesc",valueDesc,row);
        model.setValue("valuekeyinfo",valueKeyInfo,row);
        model.setValue("valuekeyinfo_tag",valueKeyInfo,row);
        model.endInit();
        this.getView().updateView("colsmap");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        if(property.equals("selectvalue")){//当来源对象改变时，清除当前规则
            // Only the first change's row is cleared, which drops a mapping picked for the old
            // source type.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.clearColEntry(rowIndex);
        }

    }

    /**
     * 按钮点击事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey){
            case "clear":
                // The "clear" operation empties the mapping of the focused row only; targetobjcol
                // is kept.
                this.clearColEntry(this.getModel().getEntryCurrentRowIndex("colsmap"));
        }
    }

    /**
     * Resets all four value fields of the given row to null.
     */
    private void clearColEntry(int row)
    {
        getModel().setValue("valuedesc", null,row);
        getModel().setValue("valuekey", null,row);
        getModel().setValue("valuekeyinfo", null,row);
        getModel().setValue("valuekeyinfo_tag", null,row);
    }
}
