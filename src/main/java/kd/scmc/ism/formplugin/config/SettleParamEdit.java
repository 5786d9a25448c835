/*
 * Backs the settlement parameter form: on load, copy or import, the flat "datainfo" rows are split
 * by column type into three tab entries (common, supplier, demand), and the tabs shown depend on
 * which of supplier and demand are filled. The shared paramFields array routes clicks, property
 * changes and close callbacks to the matching tab by field key. Clicking a target-field name or
 * constant description opens a selection page. That page's close callback writes the result into
 * the current row of that tab's entry, and editing a field clears the values that depend on it.
 */
package kd.scmc.ism.formplugin.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.scmc.ism.business.helper.InputConstsHelper;
import kd.scmc.ism.business.helper.PageShowHelper;
import kd.scmc.ism.common.consts.config.settleparam.CommonParamField;
import kd.scmc.ism.common.consts.config.settleparam.DemandParamField;
import kd.scmc.ism.common.consts.config.settleparam.ISettleParamField;
import kd.scmc.ism.common.consts.config.settleparam.SupplierParamField;
import kd.scmc.ism.common.model.args.InputConstsResult;
import kd.scmc.ism.common.selectstrategy.ExcludeFieldStrategy;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.formplugin.template.AbstractISMBaseFormPlugin;
import kd.scmc.ism.lang.FormLang;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p> 结算参数
 */
public class SettleParamEdit extends AbstractISMBaseFormPlugin {
	
	/**
	 * 需要处理的页签
	 */
	private static final ISettleParamField[] paramFields = new ISettleParamField[] {
			CommonParamField.getInstance(),
			SupplierParamField.getInstance(),
			DemandParamField.getInstance()
	};
	
	/**
	 * Registers F7 lookups for supplier and demand, plus click listeners on each tab's
	 * target-field-name and constant-description fields; click() and propertyChanged() rely on
	 * these keys to find the tab.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//注册f7组件
		String[] strings = {"supplier", "demand"};
		this.addF7Listener(strings);
		//注册点击事件
		for (ISettleParamField f : paramFields) {
			this.addClickListeners(new String[] {f.targetFieldName(), f.constantsDescKey()});
		}
		
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}
	
	
	
	/**
	 * A copied record needs its tab entries rebuilt and its tabs shown exactly as a loaded one
	 * does.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		dealRuleData();
		IDataModel model = this.getModel();
		this.setTabVisible(model.getValue("supplier"), model.getValue("demand"));
	}

	/**
	 * Tab visibility is set from the loaded supplier and demand values so only the relevant
	 * parameter tabs are shown.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		dealRuleData();
		IDataModel model = this.getModel();
		this.setTabVisible(model.getValue("supplier"), model.getValue("demand"));
	}
	
	/**
	 * Imported rows arrive in "datainfo" and are split into the tab entries the same way as loaded
	 * data.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		dealRuleData();
	}
	
	/**
	 *  处理规则数据
	 */
	private void dealRuleData() {
		// Rows are grouped by columntype: "com" goes to common, "sup" to supplier and "dem" to
		// demand. Rows with any other value are not copied into any tab.
		DynamicObjectCollection entryList = this.getModel().getEntryEntity("datainfo");
		// 公共
		List<DynamicObject> commons = new ArrayList<>(16);
		// 供应商
		List<DynamicObject> suppliers = new ArrayList<>(16);
		// 需求单位 
		List<DynamicObject> demands = new ArrayList<>(16);
		for (DynamicObject entry : entryList) {
			String hihnTab = entry.getString("columntype");
			if ("com".equals(hihnTab)) {
				commons.add(entry);
			}else if ("sup".equals(hihnTab)) {
				suppliers.add(entry);
			}else if ("dem".equals(hihnTab)) {
				demands.add(entry);
			}
		}
		this.initRuleData(commons, CommonParamField.getInstance());
		this.initRuleData(suppliers, SupplierParamField.getInstance());
		this.initRuleData(demands, DemandParamField.getInstance());
		// The rows written above came from stored data rather than user edits, so the model is
		// marked unchanged afterwards.
		this.getModel().setDataChanged(false);
	}
	
	/**
	 * Copies each grouped row into the tab's entry with a 1-based seq and the target key as id.
	 * The value type cell is enabled only when the target key names a basedata or combo property
	 * of ism_billmapcfg. setEnable uses i as the row index, which matches the new rows when the
	 * entry starts empty.
	 */
	private void initRuleData(List<DynamicObject> entries, ISettleParamField settleParamField) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("ism_billmapcfg");
		DynamicObjectCollection entryList = this.getModel().getEntryEntity(settleParamField.entryKey());
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject dataInfo = entries.get(i);
			DynamicObject entryInfo = entryList.addNew();
			entryInfo.set("seq", i + 1);
			String targetKey = dataInfo.getString("targetfieldkey");
			entryInfo.set("id", targetKey);
			entryInfo.set(settleParamField.targetFieldKey(), targetKey);
			entryInfo.set(settleParamField.targetFieldName(), dataInfo.getString("targetfieldname"));
			entryInfo.set(settleParamField.valueType(), dataInfo.getString("valuetype"));
			entryInfo.set(settleParamField.constantsKey(), dataInfo.getString("constants"));
			entryInfo.set(settleParamField.constantsTagKey(), dataInfo.getString("constants_tag"));
			entryInfo.set(settleParamField.constantsDescKey(), dataInfo.getString("constantsdesc"));
			// A key that ism_billmapcfg does not define gives no property, and null is neither
			// BasedataProp nor ComboProp, so the value type stays disabled.
			IDataEntityProperty property = mainEntityType.findProperty(targetKey);
			boolean canCondtion = property instanceof BasedataProp || property instanceof ComboProp;
			this.getView().setEnable(canCondtion, i, settleParamField.valueType());
			
		}
	}
	
	/**
	 * Only a successful save triggers a refresh, which reloads the record so afterLoadData
	 * rebuilds the tab entries.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("save".equals(operateKey) 
				&& args.getOperationResult().isSuccess()) {
			this.getView().invokeOperation("refresh");
		}
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		// Any property change marks the model dirty, undoing the false set in dealRuleData.
		model.setDataChanged(true);
		String key = e.getProperty().getName();
		// Only the first change set is used, so the row index comes from the first changed row.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		if ("supplier".equals(key) || "demand".equals(key)) {
			// For the field that changed, the new value comes from the change set; the other
			// field's value is read from the model.
			Object supplier = "supplier".equals(key) 
					? e.getChangeSet()[0].getNewValue() : model.getValue("supplier");
			Object demand = "demand".equals(key) 
					? e.getChangeSet()[0].getNewValue() : model.getValue("demand");
			
			this.setTabVisible(supplier, demand);
			return;
		}
		// Each tab's field names are checked, so a change to one tab's target name, constant
		// description or value type clears only the dependent cells in that tab's row.
		for (ISettleParamField settleParamField : paramFields) {
			if (key.equals(settleParamField.targetFieldName())) {
				this.targetFieldNameChanged(settleParamField, rowIndex);
			}else if (key.equals(settleParamField.constantsDescKey())) {
				this.constantChanged(settleParamField, rowIndex);
			}else if (key.equals(settleParamField.valueType())) {
				this.valueTypeChanged(settleParamField, rowIndex);
			}
		}
	}
	
	
	/**
	 * 设置tab显示
	 * @param supplier 供应商 
	 * @param demand 需求单位
	 */
	private void setTabVisible(Object supplier, Object demand) {
		// Example: supplier null and demand set shows only tab_d; supplier set and demand null
		// shows only tab_s. When both are set or both are null, all three tabs are shown.
		if (supplier == null && demand != null) {
			this.getView().setVisible(true, "tab_d");
			this.getView().setVisible(false, "tab_s", "tab_c");
		}else if (demand == null && supplier != null) {
			this.getView().setVisible(true, "tab_s");
			this.getView().setVisible(false, "tab_d", "tab_c");
		}else {
			//默认显示是均有
			this.getView().setVisible(true, "tab_s", "tab_d", "tab_c");
			
		}
	}
	
	/**
	 * 选取数据改变
	 * @param settleParamField 页签字段
	 * @param rowIndex 行号
	 */
	private void targetFieldNameChanged(ISettleParamField settleParamField, int rowIndex) {
		// The name is read without a row index, i.e. from the entry's current row. An emptied name
		// also clears the stored key. The description is always cleared, and if the model reports
		// that change, propertyChanged routes it to constantChanged.
		IDataModel model = this.getModel();
		String value = (String) model.getValue(settleParamField.targetFieldName());
		if (StringUtils.isEmpty(value)) {
			model.setValue(settleParamField.targetFieldKey(), null, rowIndex);
		}
		model.setValue(settleParamField.constantsDescKey(), null, rowIndex);
	}
	
	/**
	 * Value types "e" and "c" open different input pages, so a description entered under one type
	 * is cleared when the type changes.
	 */
	private void valueTypeChanged(ISettleParamField settleParamField, int rowIndex) {
		this.getModel().setValue(settleParamField.constantsDescKey(), null, rowIndex);
	}
	
	/**
	 * 常量改变
	 * @param settleParamField 页签字段
	 * @param rowIndex 行号
	 */
	private void constantChanged(ISettleParamField settleParamField, int rowIndex) {
		// Clears both the stored constant and its full-length tag so the row holds no value that
		// no longer matches its description.
		this.getModel().setValue(settleParamField.constantsKey(), null, rowIndex);
		this.getModel().setValue(settleParamField.constantsTagKey(), null, rowIndex);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The clicked control's key decides which tab and which action apply; keys not registered
		// for any tab fall through with no effect.
		String key = ((Control) evt.getSource()).getKey();
		for (ISettleParamField settleParamField : paramFields) {
			if (key.equals(settleParamField.targetFieldName())) {
				this.clickTagFieldNameText(settleParamField);
			}else if (key.equals(settleParamField.constantsDescKey())) {
				this.clickConstantsText(settleParamField);
			}
		}
	}
	
	
	/**
	 * 点击选取数据按钮
	 * @param settleParamField 
	 */
	private void clickTagFieldNameText(ISettleParamField settleParamField) {
		// Builds the set of fields to hide from the selection page. These are the target keys
		// already used in this tab's rows, plus a fixed list of bill header, pricing, source/main
		// bill and audit fields. As a result, one target field cannot be chosen twice in the same
		// tab.
		DynamicObjectCollection entries = this.getModel().getEntryEntity(settleParamField.entryKey());
		Set<String> names = new HashSet<>(16);
		if (entries != null) {
			for (DynamicObject entry : entries) {
				String dimKey = entry.getString(settleParamField.targetFieldKey());
				if (StringUtils.isNotEmpty(dimKey)) {
					names.add(dimKey);
				}
			}
		}
		names.add("mainbizorg");
		names.add("billentry");
		
		names.add("number");
		names.add("status");
		names.add("material");
		names.add("unit");
		names.add("qty");
		names.add("quotation");
		names.add("basecurrency");
		names.add("settlecy");
		names.add("exratetable");
		names.add("exratedate");
		names.add("exchangerate");
		names.add("price");
		names.add("priceandtax");
		names.add("taxrate");
		names.add("taxrateid");
		names.add("taxamount");
		names.add("amount");
		names.add("amountandtax");
		names.add("discountamount");
		names.add("discountrate");
		
		names.add("srcbillid");
		names.add("srcbillentity");
		names.add("srcbillentryid");
		names.add("mainbillid");
		names.add("mainbillentity");
		names.add("mainbillentryid");
		names.add("groupnumber");
		names.add("groupseq");
		
		names.add("createtime");
		names.add("creator");
		names.add("auditdate");
		names.add("auditor");
		names.add("modifytime");
		names.add("modifier");
		
		// The callback id is specific to the tab, so closedCallBack can tell which tab's current
		// row receives the selection.
		PageShowHelper.showSelectColsPage(this.getView(),
				"ism_billmapcfg",
				new ExcludeFieldStrategy(names),
				FormLang.plsSelectTagFieldName(),
				new CloseCallBack(this, settleParamField.tagFieldNameCB()));
	}
	
	/**
	 * 点击常量
	 * @param settleParamField
	 */
	private void clickConstantsText(ISettleParamField settleParamField) {
		// Works on the entry's current row: value type "e" opens constant input, "c" opens the
		// condition editor, and any other value does nothing.
		int index = this.getModel().getEntryCurrentRowIndex(settleParamField.entryKey());
		String valueType = (String) this.getValue(settleParamField.valueType(), index);
		switch (valueType) {
		case "e":
			this.showConsts(settleParamField, index);
			break;
		case "c":
			this.showCondtion(settleParamField, index);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 条件
	 * @param settleParamField
	 * @param index
	 */
	private void showCondtion(ISettleParamField settleParamField, int index) {
		// A condition needs a target field to know which property's values to offer, so an empty
		// key shows a tip and stops.
		String tagFieldKey = (String) this.getValue(settleParamField.targetFieldKey(), index);
		if (StringUtils.isEmpty(tagFieldKey)) {
			this.getView().showTipNotification(FormLang.conditonDimIsEmpty());
			return;
		}
		// The existing formula is read from the constant key plus "_tag" and passed on so the
		// condition page opens with it filled in.
		String formula = (String) this.getModel().getValue(settleParamField.constantsKey() + "_tag", index);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("ism_billmapcfg");
		IDataEntityProperty prop = entityType.findProperty(tagFieldKey);
		InputConstsHelper.showConditionVal(this, prop, settleParamField.constantsCB(), formula);
	}
	
	/**
	 * 常量
	 * @param settleParamField
	 */
	private void showConsts(ISettleParamField settleParamField, int index) {
		// As with conditions, a constant can only be entered once the row has a target field.
		String  tagFieldKey = (String) this.getModel().getValue(settleParamField.targetFieldKey(), index);
		if (StringUtils.isEmpty(tagFieldKey)) {
			this.getView().showTipNotification(FormLang.conditonDimIsEmpty());
			return;
		}
		// The current full-length value is passed so the constant input page starts from it.
		String srcValue = (String) this.getModel().getValue(settleParamField.constantsKey() + "_tag", index);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("ism_billmapcfg");
		IDataEntityProperty prop = entityType.findProperty(tagFieldKey);
		InputConstsHelper.showInputConsts(this, this.getView(), prop, settleParamField.constantsCB(), srcValue);
	}
	
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// When the close event carries an input-constants result, its callback id replaces the
		// event's action id; matching against each tab's ids then picks the handler.
		String actionId = e.getActionId();
		InputConstsResult inputConstsResult = InputConstsHelper.getInputConstsResult(e);
		if (inputConstsResult != null) {
			actionId = inputConstsResult.getCloseCallBackId();
		}
		for (ISettleParamField settleParamField : paramFields) {
			if (actionId.equals(settleParamField.tagFieldNameCB())) {
				// The column selection page returns a JSON array string, handled in
				// tagFieldNameCloseCallBack.
				this.tagFieldNameCloseCallBack((String) e.getReturnData(), settleParamField);
			}else if (inputConstsResult != null && actionId.equals(settleParamField.constantsCB())) {
				this.setConstValue(inputConstsResult.getConstsDes(), inputConstsResult.getConsts(), settleParamField);
			}
		}
		
	}
	
	/**
	 * 选取的数据改变
	 * @param returnData
	 * @param settleParamField 
	 */
	private void tagFieldNameCloseCallBack(String returnData, ISettleParamField settleParamField) {
		// Only the first selected element is used: its "id" becomes the target key and its "text"
		// the name. An empty string or an empty array changes nothing. Example: choosing a plain
		// text field sets the value type to "e" and locks it, whereas a basedata field leaves the
		// value type editable.
		IDataModel model = this.getModel();
		if (StringUtils.isNotEmpty(returnData)) {
			JSONArray array = JSON.parseArray(returnData);
			if (array == null || array.isEmpty()) {
				return;
			}
			JSONObject jsonObject = array.getJSONObject(0);
			int index = model.getEntryCurrentRowIndex(settleParamField.entryKey());
			String targetKey = jsonObject.getString("id");
			model.setValue(settleParamField.targetFieldKey(), targetKey, index);
			model.setValue(settleParamField.targetFieldName(), jsonObject.getString("text"), index);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("ism_billmapcfg");
			IDataEntityProperty property = mainEntityType.findProperty(targetKey);
			String valueType = settleParamField.valueType();
			if (property instanceof BasedataProp || property instanceof ComboProp) {
				this.getView().setEnable(true, index, valueType);
			}else {
				//固定值
				model.setValue(valueType, "e", index);
				this.getView().setEnable(false, index, valueType);
			}
		}
	}
	
	/**
	 * Description and constant are passed through CommonUtils.cutStr with the limit 100 before
	 * storing, while the tag field receives the full constant string.
	 */
	private void setConstValue (String constsDesc, String consts, ISettleParamField settleParamField) {
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex(settleParamField.entryKey());
		model.setValue(settleParamField.constantsDescKey(), CommonUtils.cutStr(constsDesc, 100), rowIndex);
		model.setValue(settleParamField.constantsKey(), CommonUtils.cutStr(consts, 100), rowIndex);
		model.setValue(settleParamField.constantsTagKey(), consts, rowIndex);
	}
	
	/**
	 * For either lookup, the ids of the currently chosen supplier and demand are excluded, so the
	 * same record cannot be picked for both fields; other keys use the parent filter.
	 */
	@Override
	protected QFilter buildF7SelectFilter(String key, BeforeF7SelectEvent event) {
		switch (key) {
		case "supplier":
		case "demand": {
			IDataModel model = this.getModel();
			DynamicObject sup = (DynamicObject) model.getValue("supplier");
			DynamicObject dem = (DynamicObject) model.getValue("demand");
			Set<Long> ids = new HashSet<>(2);
			ids.add(DynamicObjectUtil.getPkValue(sup));
			ids.add(DynamicObjectUtil.getPkValue(dem));
			return new QFilter("id", "not in", ids);
		}
		default:
			break;
		}
		return super.buildF7SelectFilter(key, event);
	}
}
