/*
 * Base for ISM validation form plugins built around a "billlist" entry grid, where each row names
 * a bill by its "billno" value. The helpers turn the selected or current rows into bill numbers
 * and reject rows whose number is empty, reporting their 1-based row sequences. They then look up
 * the bills of a given bill type by number, either as id and number pairs from a query or as full
 * objects loaded from cache. The settle-result methods reuse the selection lookup to map bill ids
 * to numbers when showing failure reasons. executeActions runs settle actions against a service
 * context that is built once and shared by later calls on the same plugin.
 */
package kd.scmc.ism.formplugin.dynpage.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.action.SettleActionProcessor;
import kd.scmc.ism.business.helper.PageShowHelper;
import kd.scmc.ism.common.errocode.ISMErrorCode;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.formplugin.template.AbstractISMFormPlugin;
import kd.scmc.ism.lang.FormLang;
import kd.scmc.ism.lang.ModelLang;

public abstract class AbstractIsmFuncValidateFormPlugin extends AbstractISMFormPlugin {

    /**
     * Built on the first getServiceContext call and reused afterwards.
     */
    private ISMServiceContext serviceContext = null;

    /**
     * 获取单据类型编码
     *
     * @return 获取单据类型编码
     */
    protected final String getBillType() {
        // An empty "billtype" field makes the next line throw NullPointerException.
        DynamicObject billType = (DynamicObject)this.getValue("billtype");
        return billType.getString("number");
    }

    /**
     * 获取当前选中的单据
     *
     * @param bill 单据类型
     * @return 当前选中的单据
     */
    protected final DynamicObject getCurrentSelectBill(String bill) {
        // Uses the focused row rather than the ticked rows; when its number matches no bill a
        // KDBizException is thrown, and when several bills match only the first one from the
        // loaded map is returned.
        int index = getModel().getEntryCurrentRowIndex("billlist");
        List<DynamicObject> selectedBill = this.getBill(bill, index);
        if (selectedBill.isEmpty()) {
            throw new KDBizException(ISMErrorCode.queryNoData(FormLang.curBillNotExist()));
        }
        return selectedBill.get(0);
    }

    /**
     * 获取勾选的单据
     *
     * @param billtype 单据类型
     * @return 获取勾选的单据对应对象集
     */
    protected final List<DynamicObject> getSelectedBill(String billtype) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billlist");
        int[] selectRowIdex = entryGrid.getSelectRows();
        // Fails before any query when no rows are ticked.
        if (selectRowIdex.length == 0) {
            throw new KDBizException(FormLang.plsSelectExecuteData());
        }
        return this.getBill(billtype, selectRowIdex);
    }

    /**
     * 获取选中的单据Id
     *
     * @param billtype 单据类型
     * @return 选中的单据Id
     */
    protected final Set<Long> getSelectedBillIds(String billtype) {
        // Holds only the ids of bills that were found, because numbers with no matching bill add
        // no entry to the map.
        return this.getSelectedBillIdNos(billtype).keySet();
    }

    /**
     * 获取选择的单据Id 、 billNo
     *
     * @param billtype 单据类型
     * @return Id 、 billNo
     */
    @SuppressWarnings("deprecation")
    protected final Map<Long, String> getSelectedBillIdNos(String billtype) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billlist");
        int[] indexs = entryGrid.getSelectRows();
        if (indexs.length == 0) {
            throw new KDBizException(FormLang.plsSelectExecuteData());
        }

        IDataModel model = this.getModel();
        List<String> billNos = new ArrayList<>(indexs.length);
        List<String> eptEntrySeqs = new ArrayList<>(indexs.length);
        String billNo;
        // Every selected row must carry a bill number; empty ones are collected as 1-based
        // sequences, so selecting rows 0 and 3 with row 3 empty reports "4" and no query runs.
        for (int i : indexs) {
            billNo = (String)model.getValue("billno", i);
            if (StringUtils.isNotEmpty(billNo)) {
                billNos.add((String)model.getValue("billno", i));
            } else {
                eptEntrySeqs.add(String.valueOf(i + 1));
            }
        }

        if (!eptEntrySeqs.isEmpty()) {
            throw new KDBizException(FormLang.plsInputBillNo(CommonUtils.transToStr(eptEntrySeqs)));
        }

        QFilter filter = new QFilter("billno", "in", billNos);
        // Only id and billno are queried; a bill number that matches nothing adds no entry, and a
        // repeated id keeps the last number read.
        DynamicObjectCollection querybills = QueryServiceHelper.query(billtype, "id, billno", filter.toArray());
        Map<Long, String> billIds = new HashMap<>(querybills.size());
        for (DynamicObject bill : querybills) {
            billIds.put(bill.getLong("id"), bill.getString("billno"));
        }
        return billIds;
    }

    /**
     * 获取单据Id、编号
     *
     * @param billList 单据
     * @return 单据Id、编号
     */
    protected final Map<Long, String> getBillIdAndNo(List<DynamicObject> billList) {
        Map<Long, String> billMap = new HashMap<>(16);
        for (DynamicObject bill : billList) {
            // The cast requires the bill's primary key to be a Long.
            billMap.put((Long)bill.getPkValue(), bill.getString("billno"));
        }
        return billMap;
    }

    /**
     * 获取选中不存在的单据信息
     *
     * @param selectedBill 被选中的单据
     * @return 不存在信息
     */
    @SuppressWarnings("deprecation")
    protected final Map<Long, String> getSelectedBillNotExist(Map<Long, String> selectedBill) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billlist");
        int[] selectRowIdex = entryGrid.getSelectRows();

        Map<Long, String> notExistBill = new HashMap<>(16);
        IDataModel model = this.getModel();
        String billNo;
        // A row is reported when its number is non-empty and is not among the map's values, and
        // the key stored is the row index widened to long, not a bill id. For example, rows 0 and
        // 2 selected with numbers A and B, against values {A}, give {2: "B"}. Rows with empty
        // numbers are ignored here rather than reported.
        for (int i : selectRowIdex) {
            billNo = (String)model.getValue("billno", i);
            if (StringUtils.isNotEmpty(billNo) && !selectedBill.containsValue(billNo)) {
                notExistBill.put((long)i, billNo);
            }
        }

        return notExistBill;
    }

    /**
     * Returns the selected row indexes whose numbers appear in billNos, in the order the grid
     * reports the selection; empty numbers never match.
     */
    protected final List<Integer> getBillIndex(List<String> billNos) {
        List<Integer> billIndex = new ArrayList<>(billNos.size());
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billlist");
        int[] selectRowIdex = entryGrid.getSelectRows();
        IDataModel model = this.getModel();
        String billNo;
        for (int rowIndex : selectRowIdex) {
            billNo = (String)model.getValue("billno", rowIndex);
            if (StringUtils.isNotEmpty(billNo) && billNos.contains(billNo)) {
                billIndex.add(rowIndex);
            }
        }

        return billIndex;
    }

    /**
     * 根据行索引获取单据集合
     *
     * @param billtype 单据类型
     * @param indexs 索引
     * @return 根据行索引获取单据集合
     */
    protected final List<DynamicObject> getBill(String billtype, int... indexs) {
        IDataModel model = this.getModel();
        List<String> billNos = new ArrayList<>(indexs.length);
        List<String> eptEntrySeqs = new ArrayList<>(indexs.length);
        String billNo;
        // Applies the same empty-number check as getSelectedBillIdNos before the lookup.
        for (int i : indexs) {
            billNo = (String)model.getValue("billno", i);
            if (StringUtils.isNotEmpty(billNo)) {
                billNos.add((String)model.getValue("billno", i));
            } else {
                eptEntrySeqs.add(String.valueOf(i + 1));
            }
        }

        if (!eptEntrySeqs.isEmpty()) {
            throw new KDBizException(FormLang.plsInputBillNo(CommonUtils.transToStr(eptEntrySeqs)));
        }

        QFilter filter = new QFilter("billno", "in", billNos);
        // Loads full bill objects by number; the list follows the map's value order rather than
        // row order, and a number with no bill contributes nothing.
        Map<Object, DynamicObject> querybills = BusinessDataServiceHelper.loadFromCache(billtype, filter.toArray());
        List<DynamicObject> bills = new ArrayList<>(querybills.size());
        for (DynamicObject bill : querybills.values()) {
            bills.add(bill);
        }
        return bills;
    }

    public ISMServiceContext getServiceContext() {
        if (serviceContext == null) {
            serviceContext = ISMServiceContext.build();
        }
        return serviceContext;
    }

    /**
     * 结算操作结果显示
     *
     * @param operResult 结算操作结果
     */
    public void showSettleOperResult(SettleOperResult operResult) {
        // A null result shows nothing at all.
        if (operResult == null) {
            return;
        }
        if (operResult.isSuccess()) {
            this.getView().showSuccessNotification(ModelLang.settleSuccess());
        } else {
            Map<Long, String> billNos = new HashMap<>(16);
            // On failure the current selection is read and loaded again to build the id-to-number
            // map that labels each fail reason, so this throws if no rows are ticked at this
            // point.
            List<DynamicObject> bills = this.getSelectedBill(this.getBillType());
            for (DynamicObject bill : bills) {
                billNos.put(DynamicObjectUtil.getPkValue(bill), bill.getString("billno"));
            }
            PageShowHelper.showOperResult(this.getView(), operResult.getFailReasonsWithNo(billNos));
        }
    }

    /**
     * 结算操作结果显示
     *
     * @param operResult 结算操作结果
     * @param billInfo 额外的单据Id、编号
     */
    public void showSettleOperateResult(SettleOperResult operResult, Map<Long, String> billInfo) {
        if (operResult == null) {
            return;
        }
        if (operResult.isSuccess()) {
            this.getView().showSuccessNotification(ModelLang.settleSuccess());
        } else {
            Map<Long, String> billNos = new HashMap<>(16);
            List<DynamicObject> bills = this.getSelectedBill(this.getBillType());
            for (DynamicObject bill : bills) {
                billNos.put(DynamicObjectUtil.getPkValue(bill), bill.getString("billno"));
            }
            // Entries from billInfo replace selection-derived numbers that share an id; billInfo
            // must be non-null because isEmpty is called on it.
            if (!billInfo.isEmpty()) {
                billNos.putAll(billInfo);
            }
            PageShowHelper.showOperResult(this.getView(), operResult.getFailReasonsWithNo(billNos));
        }
    }

    /**
     * 执行传入的结算动作列表
     *
     * @param reqContext 请求上下文
     * @param actions 结算动作列表
     */
    protected void executeActions(ISMRequestContext reqContext, List<AbstractSettleAction> actions) {
        // Each call builds a new processor but passes it the plugin's single cached service
        // context.
        SettleActionProcessor.build(actions, this.getServiceContext()).doProcess(reqContext);
    }

}
