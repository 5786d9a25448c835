/*
 * Form plugin for a bill-checking page: the user picks a bill type (billtype) and fills the
 * billlist entry with bill numbers, either typed in or picked from a multi-select list opened by
 * clicking billno, whose result comes back through closedCallBack. Each change to billno or
 * billtype recomputes the settlestatus column from ism_settlelog records matched to the bills'
 * ids, and writes it between beginInit and endInit. Toolbar operations open the selected bill, its
 * settlement log or its settlement price record, or release its "SETTLE" business lock. The bill
 * type and the selection come from base-class helpers.
 */
package kd.scmc.ism.formplugin.dynpage.validate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.fs.util.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.helper.PageShowHelper;
import kd.scmc.ism.business.selectlistener.billmainentity.BillEnableSettleJudge;
import kd.scmc.ism.business.utils.BizLockUtils;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.control.FormUtils;
import kd.scmc.ism.lang.FormLang;

/**
 * 业务单-控制-基础功能验证（编辑）
 */
public class IsmFuncValidateBaseFunctionEdit extends AbstractIsmFuncValidateFormPlugin {

	/**
	 * Used only by getChangeBill, to log a KDBizException that it swallows.
	 */
	private static final Log log = LogFactory.getLog(IsmFuncValidateBaseFunctionEdit.class);

	@Override
	public void registerListener(EventObject e) {

		// Attaches the BillEnableSettleJudge listener to the billtype F7 picker; clicks on billno
		// are routed to click().
		FormUtils.addF7Listener(BillEnableSettleJudge.getInstance(), this, "billtype");
		addClickListeners("billno");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);
		// The operation key picks the action, and any other key does nothing; args is never
		// cancelled here.
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

		switch (operateKey) {
		case "checkbill":
			clickCheckBill();
			break;
		case "checksettlelog":
			clickCheckSettleLog();
			break;
		case "releasebizlock":
			clickRealseLock();
			break;
		case "checksettleprice":
			checkSettlePrice();
			break;
		default:
			break;
		}

	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		if ("billno".equals(key)) {

			String billType;
			try {
				// getBillType reports a missing or unusable type as a KDBizException, whose
				// message is shown as a tip, and no picker opens.
				billType = getBillType();
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
				return;
			}
			ListShowParameter basedataF7Param = ShowFormHelper.createShowListForm(billType, false);
			// 设置 AppId
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
			// The list is opened under the app id read from the bill entity's metadata.
			basedataF7Param.setAppId(entityType.getAppId());

			basedataF7Param.setMultiSelect(true);
			// The result comes back through closedCallBack under the action id "billNoSelectF7".
			basedataF7Param.setCloseCallBack(new CloseCallBack(this, "billNoSelectF7"));

			this.getView().showForm(basedataF7Param);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change in the set is read, so its row index and new value stand for the
		// whole change.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();

		if (key.equals("billtype")) {
			updateSettleStatusByBillType(newValue);
		} else if (key.equals("billno")) {
			// A typed bill number is only resolved once a bill type is chosen; without one, the
			// user is prompted and the row's status is left as it was.
			Object billType = this.getModel().getValue("billtype");
			if (billType == null) {
				this.getView().showTipNotification(FormLang.plsSelect(ResManager.loadKDString("单据对象",
						"IsmFuncPricingValidateEdit_4", "scmc-ism-form", new Object[0])));
				return;
			}
			int rowIndex = changeData.getRowIndex();

			updateSettleStatusByBillNum(newValue, rowIndex);
		}

	}

	/**
	 * 点击查看单据
	 */
	private void clickCheckBill() {

		try {
			DynamicObject bill = getCurrentSelectBill(getBillType());
			PageShowHelper.showBillEdit(this.getView(), bill);

		} catch (KDBizException e) {
			// Errors from resolving the type or the current bill arrive as KDBizException; code
			// ISMEC-BZ0002 is shown as an error and any other code as a tip, the same handling as
			// in the two methods below.
			String errorCode = e.getErrorCode().getCode();
			String msg = e.getMessage();
			if ("ISMEC-BZ0002".equals(errorCode)) {
				this.getView().showErrorNotification(msg);
			} else {
				this.getView().showTipNotification(msg);
			}
		}

	}

	/**
	 * 释放结算业务锁
	 */
	private void clickRealseLock() {

		String billType = getBillType();
		if (billType == null) {
			return;
		}

		// A null or empty selection ends quietly, with no notification.
		List<DynamicObject> selectedBill = getSelectedBill(billType);
		if (selectedBill == null || selectedBill.isEmpty()) {
			return;
		}
		Set<Long> ids = DynamicObjectUtil.getDynamicObjectIds(selectedBill);

		// One call releases the "SETTLE" lock for every selected bill id.
		BizLockUtils.releaseLock(ids, "SETTLE");

		this.getView().showSuccessNotification(FormLang.releaseLockFinish());
	}

	/**
	 * 查看结算日志表
	 */
	private void clickCheckSettleLog() {

		try {
			String billType = getBillType();
			DynamicObject bill = getCurrentSelectBill(billType);
			// The log is looked up by a sourceid equal to the current bill's id.
			DynamicObject log = QueryServiceHelper.queryOne("ism_settlelog", "id",
					new QFilter("sourceid", "=", bill.getLong("id")).toArray());
			if (log == null) {
				this.getView().showTipNotification(FormLang.billNotExistSettleLog());
				return;
			}
			PageShowHelper.showBaseEdit(this.getView(), "ism_settlelog", log.get("id"));

		} catch (KDBizException e) {
			String errorCode = e.getErrorCode().getCode();
			String msg = e.getMessage();
			if ("ISMEC-BZ0002".equals(errorCode)) {
				this.getView().showErrorNotification(msg);
			} else {
				this.getView().showTipNotification(msg);
			}
		}

	}

	/**
	 * 查看所选单据的结算价格表
	 */
	private void checkSettlePrice() {

		try {
			String billType = getBillType();
			Set<Long> ids = getSelectedBillIds(billType);
			// With "in", the one settlement price record opened may belong to any of the selected
			// bills, so only one record is shown even when several bills are selected.
			DynamicObject settlePrice = QueryServiceHelper.queryOne("ism_settleprice", "id",
					new QFilter("sourceid", "in", ids).toArray());
			if (settlePrice == null) {
				this.getView().showTipNotification(FormLang.billNotExistSettlePriceTable());
				return;
			}
			PageShowHelper.showBaseEdit(this.getView(), "ism_settleprice", settlePrice.get("id"));

		} catch (KDBizException e) {
			String errorCode = e.getErrorCode().getCode();
			String msg = e.getMessage();
			if ("ISMEC-BZ0002".equals(errorCode)) {
				this.getView().showErrorNotification(msg);
			} else {
				this.getView().showTipNotification(msg);
			}
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		super.closedCallBack(e);
		String actionId = e.getActionId();

		switch (actionId) {
		case "billNoSelectF7":
			// Handles the billno picker's return; other action ids are ignored.
			billNoSelectF7(e.getReturnData());
			break;
		default:
			break;
		}

	}

	/**
	 * 选择返回或选择保存后执行操作
	 */
	private void billNoSelectF7(Object returnObj) {

		// Closing the picker without a choice gives null or an empty collection, and both leave
		// the entry unchanged.
		if (returnObj == null) {
			return;
		}

		ListSelectedRowCollection selectRows = (ListSelectedRowCollection) returnObj;

		if (selectRows.isEmpty()) {
			return;
		}

		int index = this.getModel().getEntryCurrentRowIndex("billlist");

		// A single pick is written into the current row through setValue, which reaches
		// propertyChanged and updateSettleStatusByBillNum for that row. Several picks rebuild the
		// whole entry instead.
		if (selectRows.size() == 1) {

			String billNo = selectRows.get(0).getBillNo();
			this.getModel().setValue("billno", billNo, index);

		} else {
			setMultiRowValue(selectRows, index);
		}

	}

	private void setMultiRowValue(ListSelectedRowCollection selectRows, int index) {

		final int selectedRowsSize = selectRows.size();
		// More than 1000 picks only raise a tip. The bill-number branch still writes every pick,
		// while the id-query branch is capped at 1000 by getBillIdFilter.
		if (selectedRowsSize > 1000) {
			this.getView().showTipNotification(FormLang.tooMuchData(1000));
		}
		TableValueSetter tableValueSetter = new TableValueSetter();
		// Existing non-empty numbers are queued first and then the entry is cleared. The rebuilt
		// entry therefore lists the old rows and then the new picks; blank rows are dropped and
		// duplicates are kept.
		addEntryRow(tableValueSetter);

		String selectedBillNo = selectRows.get(0).getBillNo();

		// When the first picked row has no bill number, all numbers are read from the bill entity
		// by primary key. The rows then follow the query's order, not the order in which they were
		// picked.
		if (StringUtils.isEmpty(selectedBillNo)) {
			Object[] ids = getBillIdFilter(selectRows);
			try (DataSet billDatas = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.getBillType(),
					"billno", new QFilter("id", "in", ids).toArray(), null)) {
				while (billDatas.hasNext()) {
					Row row = billDatas.next();
					tableValueSetter.addField("billno", new Object[] { row.getString("billno") });
				}
			}
		} else {
			for (int i = 0; i < selectedRowsSize; i++) {
				String billNo = selectRows.get(i).getBillNo();
				tableValueSetter.addField("billno", new Object[] { billNo });
			}
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("billlist", tableValueSetter);

		// Settlement status for the whole rebuilt entry is then recomputed from the current bill
		// type.
		updateSettleStatusByBillType(this.getModel().getValue("billtype"));

		this.getView().updateView("billlist");
	}

	/**
	 * 根据单据类型刷新所有分录行的结算状态
	 */
	private void updateSettleStatusByBillType(Object newValue) {

		DynamicObjectCollection billList = this.getModel().getEntryEntity("billlist");
		int count = billList.size();
		// Each non-empty number maps to every row index that holds it, so repeated numbers share
		// one lookup.
		Map<String, List<Integer>> billNoIndexMap = getAllBillListNum(billList);
		Set<String> entryBillNos = billNoIndexMap.keySet();

		// With no bill type, or no numbers in the entry, settlestatus is cleared on every row.
		if (newValue == null || CommonUtils.collectionIsEmpty(entryBillNos)) {
			updateSettleStatus("", count);
			return;
		}

		// Bill ids are found by number in the entity named by the chosen bill type's number field.
		Map<Long, String> billMap = getAllBillListInfo(((DynamicObject) newValue).getString("number"), entryBillNos);
		Set<Long> billIds = billMap.keySet();
		// 登记还没有匹配到结算日志的单据编号
		Set<String> billNumSet = billMap.values().stream().collect(Collectors.toSet());
		// Rows with a blank number, or a number not found in the bill entity, are cleared. For
		// example, take rows 0 "A1", 1 blank, 2 "A1" and 3 "X9", where only A1 is found, as id 10.
		// Rows 1 and 3 are cleared. A log for id 10 with createstatus "E" then sets rows 0 and 2
		// to "2"; with no log they get "1".
		List<Integer> indexList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			String curRowBillNo = (String) this.getModel().getValue("billno", i);
			if (StringUtils.isEmpty(curRowBillNo) || !billNumSet.contains(curRowBillNo)) {
				indexList.add(i);
			}
		}
		updateSettleStatus("", indexList.toArray());

		// Logs are matched by sourceid to the found bill ids, and each log's status is written to
		// every row that holds that bill's number.
		try (DataSet settleDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ism_settlelog",
				"sourceid,createstatus", new QFilter("sourceid", "in", billIds).toArray(), "sourceid")) {
			while (settleDataSet.hasNext()) {
				Row settleLog = settleDataSet.next();
				long sourceId = settleLog.getLong("sourceid");
				String createStatus = settleLog.getString("createstatus");
				String billNo = billMap.get(sourceId);

				String settleStatus = getSettleStatus(createStatus);

				// The lookup relies on the number returned by the query being equal to a key of
				// billNoIndexMap.
				updateSettleStatus(settleStatus, billNoIndexMap.get(billNo).toArray());

				// 登记这个结算日志匹配了单据
				billNumSet.remove(billNo);
			}
		}

		// 没有匹配到结算日志的行，结算状态设为 1
		if (CommonUtils.collectionIsNotEmpty(billNumSet)) {
			// Found bills with no log are marked "1", the same value getSettleStatus gives for
			// "D".
			List<Integer> undoList = new ArrayList<>();

			for (String billNo : billNumSet) {
				undoList.addAll(billNoIndexMap.get(billNo));
			}

			updateSettleStatus("1", undoList.toArray());
		}

		this.getView().updateView("billlist");
		return;
	}

	/**
	 * 根据具体的行结果判断单据编号对应的结算状态
	 */
	private void updateSettleStatusByBillNum(Object newValue, int rowIndex) {

		// getChangeBill returns null when the type fails or no bill matches this row, and the
		// row's status is then cleared.
		DynamicObject currentBill = getChangeBill(rowIndex);
		String settleStatus = "";

		// A blank number also clears the row's status.
		if (StringUtils.isNotEmpty((String) newValue) && currentBill != null) {
			DynamicObject settleLog = QueryServiceHelper.queryOne("ism_settlelog", "createstatus",
					new QFilter("sourceid", "=", currentBill.getLong("id")).toArray());
			if (settleLog == null) {
				settleStatus = "1";
			} else {
				String createStatus = settleLog.getString("createstatus");
				settleStatus = getSettleStatus(createStatus);
			}
		}

		updateSettleStatus(settleStatus, new Object[] { rowIndex });
		// Only the edited row is refreshed, and it then becomes the grid's selected row.
		this.getView().updateView("billlist", rowIndex);
		setSelectedRows(rowIndex);
	}

	/**
	 * 获取所有的单据编号和其所在的行列表
	 */
	private Map<String, List<Integer>> getAllBillListNum(DynamicObjectCollection billList) {

		Map<String, List<Integer>> result = new HashMap<>(16);

		for (int i = 0; i < billList.size(); i++) {
			DynamicObject bill = (DynamicObject) billList.get(i);
			String billNo = bill.getString("billno");
			if (StringUtils.isNotEmpty(billNo)) {
				// getOrDefault followed by put builds one list per distinct number, with indexes
				// in row order.
				List<Integer> indexList = result.getOrDefault(billNo, new ArrayList<>(1));
				indexList.add(i);
				result.put(billNo, indexList);
			}
		}
		return result;
	}

	/**
	 * 获取所有 单据编号对应的单据ID
	 */
	private Map<Long, String> getAllBillListInfo(String entryName, Set<String> entryBillNos) {
		// entryName is the entity that is queried. Every record whose billno is in the set adds an
		// id-to-number entry, so two ids that share a number both appear.
		QFilter qFilter = new QFilter("billno", "in", entryBillNos);
		Map<Long, String> result = new HashMap<>(16);
		try (DataSet billDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entryName, "id,billno",
				qFilter.toArray(), "id")) {
			while (billDataSet.hasNext()) {
				Row row = billDataSet.next();
				long billId = row.getLong("id");
				String billNo = row.getString("billno");
				result.put(billId, billNo);
			}
		}
		return result;
	}

	/**
	 * 获取当前行的单据
	 */
	private DynamicObject getChangeBill(int index) {

		try {
			String billType = getBillType();
			List<DynamicObject> selectedBill = getBill(billType, index);
			if (selectedBill.isEmpty()) {
				return null;
			}
			return selectedBill.get(0);
		} catch (KDBizException e) {
			// A KDBizException is logged at info level and turned into null, so an unresolved row
			// loses its status instead of showing an error.
			log.info(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return null;
	}

	/**
	 * 更新结算状态, 整批更改
	 */
	private void updateSettleStatus(String value, int count) {

		this.getModel().beginInit();
		// Writes the value to rows 0 to count-1, which is every row when count is the entry size.
		for (int i = 0; i < count; i++) {
			this.getModel().setValue("settlestatus", value, i);
		}
		this.getModel().endInit();
	}

	/**
	 * 更新结算状态
	 */
	private void updateSettleStatus(String value, Object[] index) {

		this.getModel().beginInit();
		for (Object rowIndex : index) {
			// Each element must be an Integer row index; the cast unboxes it.
			this.getModel().setValue("settlestatus", value, (int) rowIndex);
		}
		this.getModel().endInit();

	}

	/**
	 * 获取结算状态：D 对应 1，A、E、N 对应 2，其余情况对应 3
	 */
	private String getSettleStatus(String createStatus) {

		// "D" gives "1"; "A", "E" and "N" give "2"; anything else, including null, gives "3".
		if ("D".equals(createStatus)) {
			return "1";
		}
		if ("A".equals(createStatus) || "E".equals(createStatus) || "N".equals(createStatus)) {
			return "2";
		}
		return "3";
	}

	/**
	 * 设置指定的行为选中行
	 */
	private void setSelectedRows(int... rowIndex) {

		EntryGrid entryGrid = this.getControl("billlist");
		// At least one index is required; the first one becomes the focused row.
		entryGrid.selectRows(rowIndex, rowIndex[0]);

	}

	/**
	 * 获取对应的用户选择的单据Id
	 */
	private Object[] getBillIdFilter(ListSelectedRowCollection selectRows) {

		// Only the first 1000 picks are turned into primary keys.
		int maxLine = selectRows.size() > 1000 ? 1000 : selectRows.size();
		Object[] pkValue = new Object[maxLine];
		for (int i = 0; i < maxLine; i++) {
			pkValue[i] = selectRows.get(i).getPrimaryKeyValue();
		}
		return pkValue;
	}

	/**
	 * 添加分录行
	 */
	private void addEntryRow(TableValueSetter tableValueSetter) {

		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("billlist");
		for (DynamicObject bill : dynamicObjects) {
			String billNo = bill.getString("billno");
			if (StringUtils.isNotEmpty(billNo)) {
				tableValueSetter.addField("billno", new Object[] { billNo });
			}
		}
		this.getModel().deleteEntryData("billlist");
	}

}
