/*
 * Runs the pre-match settle actions for the bills selected in a list and fills several result
 * grids with what each matching step found. The source-match button, or any of four toolbar items,
 * triggers clickSrcMatch. It clears the result grids, resolves the selected bills and runs the
 * standard and profit pre-match actions against one shared request and service context. Each show
 * method then reads that context's match units, relations and profit bill models into its own
 * entry. The grid views are refreshed in a finally block, so they redraw even when a KDException
 * ends the run early; changing the relation field rebuilds the generate-path combo from that
 * relation's detail rows.
 */
package kd.scmc.ism.formplugin.dynpage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.action.SettleActionFactory;
import kd.scmc.ism.business.helper.PageShowHelper;
import kd.scmc.ism.common.errocode.ISMErrorCode;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.control.FormUtils;
import kd.scmc.ism.formplugin.dynpage.validate.AbstractIsmFuncValidateFormPlugin;
import kd.scmc.ism.lang.FormLang;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.BizDirectMatchUnit;
import kd.scmc.ism.model.match.unit.impl.ProfitJudgeMatchUnit;
import kd.scmc.ism.model.match.unit.impl.SettleJudgeMatchUnit;
import kd.scmc.ism.model.match.unit.impl.SettleParamMatchUnit;
import kd.scmc.ism.model.match.unit.impl.SettleRelationMatchUnit;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.scmc.ism.model.relation.RelationEntryModel;

public class IsmFuncValidateFromPlugin extends AbstractIsmFuncValidateFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("generatebill");
		this.addClickListeners("generatebill", "btnsource");
		// Item clicks from these five toolbars reach itemClick, which acts only on the bizjudge,
		// judgesettle, relationmatch and parammatch items.
		this.addItemClickListeners("bizdirectbar", "settlejudgebar", "relationmatchbar", "batchexecutebar", "parammatchbar");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The result tab starts hidden and is shown again by clickSrcMatch once a run ends or
		// finds no bill; pricefunction is not made visible anywhere in this class.
		getView().setVisible(false, "tabap","tabpageap","pricefunction");
	}
	

	@Override
	public void click(EventObject e) {
		super.click(e);
		String key = FormUtils.getControlEventKey(e);
		switch (key) {
		case "generatebill":
			this.clickGenerateBill(this.getBillType());
			break;
		// The source-match button runs the same full pre-match as the four toolbar items handled
		// in itemClick.
		case "btnsource":
			this.clickSrcMatch();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "bizjudge":
		case "judgesettle":
		case "relationmatch":
		case "parammatch":
			this.clickSrcMatch();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		// Only the generaterelation field is handled here; other property changes pass through to
		// the superclass alone.
		case "generaterelation":
			changeGenerateRelation(e);
			break;
		default:
			break;
		}
	}

	
	private void clickSrcMatch() {
		this.getModel().getDataEntity(true);
		IDataModel model = this.getModel();
		// The result entries are emptied before each run so rows from an earlier run never mix
		// with this one's.
		model.deleteEntryData("judgesettleentry");
		model.deleteEntryData("bizdirectjudgelist");
		model.deleteEntryData("matchrelations");
		model.deleteEntryData("spentryentity");
		model.deleteEntryData("stpentry");
		model.deleteEntryData("pbjudgesettleentry");
		model.deleteEntryData("profitsettleruleentry");
		try {
			final String billtype = getBillType();
			final List<DynamicObject> bills = this.getSelectedBill(billtype);
			// When no usable bill is selected, the error map is keyed by the bill numbers of the
			// selected grid rows and no action runs; the finally block below still refreshes the
			// grids and activates the tab.
			if (CommonUtils.collectionIsEmpty(bills)) {
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billlist");
				int[] selectRowIndex = entryGrid.getSelectRows();
				PageShowHelper.showOperResult(this.getView(), this.getErrorInfoWithNo(selectRowIndex));
				this.getView().setVisible(true, "tabap", "tabpageap");
				return;
			}
			final Set<Long> billIds = DynamicObjectUtil.getDynamicObjectIds(bills);
			ISMRequestContext requestContext = ISMRequestContext.create(billtype, billIds);
			ISMServiceContext sbizContext = ISMServiceContext.build();
			// Standard pre-match actions run first, then the profit ones, all sharing one request
			// context that collects the match units, relations, profit bill models and operation
			// result read afterwards.
			final List<AbstractSettleAction> settleActions = SettleActionFactory.buildPreMatchActions();
			settleActions.addAll(SettleActionFactory.buildProfitPreMatchActions());
			for (AbstractSettleAction action : settleActions) {
				action.setReqContext(requestContext);
				action.setServiceContext(sbizContext);
				action.action();
			}
			// The grids are filled between beginInit and endInit, the model's initialization mode,
			// so the many setValue calls are treated as data loading rather than user edits.
			model.beginInit();
			this.showSettleJudge(bills, requestContext);
			this.showBizDirectInfo(bills, requestContext);
			this.showRelationMatch(bills, requestContext);
			this.showSettleParam(bills, requestContext);
			this.showProfitSettleJudge(bills, requestContext);
			this.showProfitPriceRule(bills, requestContext);
			this.showEnableProfit(requestContext);
			model.endInit();
			Map<Long, String> selectedBillIdAndNo = this.getBillIdAndNo(bills);
			Map<Long, String> billNotExist = this.getSelectedBillNotExist(selectedBillIdAndNo);
			final SettleOperResult operResult = requestContext.getOperResult();
			this.addErrorInfo(operResult, billNotExist);
			// Failure reasons that an action stored under the ismfuncfailinfo custom parameter are
			// merged per bill id with their reasons joined by single spaces; e.g. bill 7 mapped to
			// {A, B} gets one failure "A B" or "B A", as the set's order gives.
			Map<Long, Set<String>> ismfuncfailinfo = (Map<Long, Set<String>>) requestContext.getCustomParam("ismfuncfailinfo");
			if (ismfuncfailinfo != null) {
				for (Map.Entry<Long, Set<String>> failInfoEntry : ismfuncfailinfo.entrySet()) {
					operResult.addFailInfo(failInfoEntry.getKey(), String.join(" ", failInfoEntry.getValue()));
				}
			}
			this.showSettleOperateResult(operResult, billNotExist);
			this.getView().setVisible(true, "tabap", "tabpageap");
		} catch (KDException e) {
			this.getView().showTipNotification(e.getMessage());
		} finally {
			// Refreshing sits in finally so the grids cleared above redraw even after the early
			// return or an exception; the result tab is then brought to the front.
			this.getView().updateView("judgesettleentry");
			this.getView().updateView("bizdirectjudgelist");
			this.getView().updateView("matchrelations");
			this.getView().updateView("spentryentity");
			this.getView().updateView("spsubentryentity");
			this.getView().updateView("stpentry");
			this.getView().updateView("pbjudgesettleentry");
			this.getView().updateView("profitsettleruleentry");
			this.getView().updateView("enableprofit");
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap");
		}
	}
	
	private void showEnableProfit(ISMRequestContext requestContext) {
		// Copies whether the parameter manager has profit settlement switched on into the
		// enableprofit field.
		this.getModel().setValue("enableprofit", requestContext.getParamManager().isProfitSettle());
	}
	
	
	/**
	 * Creates one judgesettleentry row per bill in bill order, using indexs[i] as the i-th bill's
	 * new row, so a bill with no settle-judge match still shows its number with an empty config.
	 */
	private void showSettleJudge(List<DynamicObject> bills,ISMRequestContext requestContext) {
		final IDataModel model = this.getModel();
		final Map<Long, MatchResult<?>> matchUnits = requestContext.getMatchUnits(SettleJudgeMatchUnit.class);
		final int[] indexs = model.batchCreateNewEntryRow("judgesettleentry", bills.size());
		int i = 0;
		for (DynamicObject bill : bills) {
			final long billId = bill.getLong("id");
			int index = indexs[i];
			model.setValue("judgebillno", bill.getString("billno"), index);
			if (CommonUtils.mapIsNotEmpty(matchUnits)) {
				final MatchResult<?> result = matchUnits.get(billId);
				if (result != null) {
					model.setValue("interorgsettleconfig", result.getMatchedUnit().getResultObject(), index);
				}
			}
			i++;
		}
	}
	
	/**
	 * Uses the same one-row-per-bill layout as showSettleJudge, filling bizdirect from the
	 * BizDirectMatchUnit result keyed by bill id.
	 */
	private void showBizDirectInfo(List<DynamicObject> bills,ISMRequestContext requestContext) {
		final IDataModel model = this.getModel();
		final Map<Long, MatchResult<?>> matchUnits = requestContext.getMatchUnits(BizDirectMatchUnit.class);
		final int[] indexs = model.batchCreateNewEntryRow("bizdirectjudgelist", bills.size());
		int i = 0;
		for (DynamicObject bill : bills) {
			int index = indexs[i];
			model.setValue("bizdirectbillno", bill.getString("billno"), index);
			if(matchUnits != null) {
				final long billId = bill.getLong("id");
				final MatchResult<?> result = matchUnits.get(billId);
				if (result != null) {
					model.setValue("bizdirect", result.getMatchedUnit().getResultObject(), index);
				}
			}
			i++;
		}
	}
	
	/**
	 * Fills two grids: matchrelations gets one row per bill entry that has a relation match, keyed
	 * by entry id rather than bill id, and spentryentity gets one row per relation model, with a
	 * subentry row for each bill entry that relation covers.
	 */
	private void showRelationMatch(List<DynamicObject> bills,ISMRequestContext requestContext) {
		SettleBillMapCfg mapCfg = SettleBillMapCfg.buildAll();
		Map<Long, MatchResult<?>> matchUnits = requestContext.getMatchUnits(SettleRelationMatchUnit.class);
		IDataModel model = this.getModel();
		// With no relation match units, neither grid is filled, even if the context holds
		// relations.
		if(matchUnits == null || matchUnits.size() == 0) {return;}
		String materialKey = mapCfg.getFieldKey(getBillType(), "material");
		// Rows are pre-created for every match unit and filled in entry order, advancing i only on
		// a matched entry; e.g. 3 match units over entries e1 to e4 with e2 unmatched fill rows 0,
		// 1 and 2 from e1, e3 and e4.
		int[] rowIndexs = model.batchCreateNewEntryRow("matchrelations", matchUnits.size());
		int i = 0;
		Map<Long, DynamicObject> billInfos = new HashMap<>(bills.size());
		Map<Long, DynamicObject> entryInfos = new HashMap<>(bills.size());
		for(DynamicObject bill:bills) {
			billInfos.put(DynamicObjectUtil.getPkValue(bill), bill);
			// The entry collection key is looked up from each bill's own entity name, while
			// materialKey comes from the page's bill type.
			String entryKey = mapCfg.getFieldKey(bill.getDataEntityType().getName(), "billentry");
			String billno = bill.getString("billno");
			final DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
			for(DynamicObject entry:entries) {
				long entryid = entry.getLong("id");
				entryInfos.put(entryid, entry);
				MatchResult<?> result = matchUnits.get(entryid);
				if(result == null) {continue;}
				int rowIndex = rowIndexs[i];
				model.setValue("matchrelationbillno", billno, rowIndex);
				model.setValue("matchrelationentryid", entry.getLong("id"), rowIndex);
				if (StringUtils.isNotEmpty(materialKey)) {
					DynamicObject material = entry.getDynamicObject(materialKey);
					// A material reference whose entity is not bd_material is replaced by its
					// masterid, so the grid shows the master material.
					if (material != null && !"bd_material".equals(material.getDataEntityType().getName())) {
						material = material.getDynamicObject("masterid");
					}
					model.setValue("matchrelationmaterial", material, rowIndex);
				}
				model.setValue("matchedrelation",result.getMatchedUnit().getResultObject(), rowIndex);
				model.setValue("matchrelationseq", entry.get("seq"),rowIndex);
				i++;
			}
		}
		// The spentryentity row count is the total number of relation models across all bills;
		// with none, that entry stays empty.
		Map<Long, List<AbstractRelationModel>> relations = requestContext.getRelations();
		int totalSize = 0;
		for(List<AbstractRelationModel> relModels:relations.values()) {
			totalSize += relModels.size();
		}
		if(totalSize == 0) {
			return ;
		}
		// Rows are addressed by a running counter j from 0, which lines up with the created rows
		// because the entry was emptied at the start of clickSrcMatch.
		model.batchCreateNewEntryRow("spentryentity", totalSize);
		int j = 0;
		for(Map.Entry<Long, List<AbstractRelationModel>> relationEntry:relations.entrySet()) {
			Long billId = relationEntry.getKey();
			DynamicObject bill = billInfos.get(billId);
			List<AbstractRelationModel> value = relationEntry.getValue();
			for(AbstractRelationModel relationModel:value) {
				model.setValue("spbillno", bill.getString("billno"), j);
				model.setValue("sprelation",relationModel.getRelationObj(), j);
				model.setValue("spentrysize", relationModel.getRows().size(), j);
				model.setValue("spsuporg", relationModel.getSupplierId(), j);
				model.setValue("spdemandorg", relationModel.getDemandId(), j);
				// The subentry collection of row j is cleared and refilled with one row per
				// selected list row of the relation; entryInfos supplies each entry's seq and
				// material.
				DynamicObjectCollection subEntries = (DynamicObjectCollection)this.getModel().getValue("spsubentryentity", j);
				subEntries.clear();
				Collection<ListSelectedRow> values = relationModel.getRows().values();
				for(ListSelectedRow row:values) {
					final DynamicObject rowEntry = subEntries.addNew();
					Long entryId = (Long)row.getEntryPrimaryKeyValue();
					rowEntry.set("spentryid", entryId);
					DynamicObject entry = entryInfos.get(entryId);
					rowEntry.set("spentryseq", entry.get("seq"));
					if (StringUtils.isNotEmpty(materialKey)) {
						DynamicObject material = entry.getDynamicObject(materialKey);
						if (material != null && !"bd_material".equals(material.getDataEntityType().getName())) {
							material = material.getDynamicObject("masterid");
						}
						rowEntry.set("spentrymaterial", material);
					}
				}
				j++;
			}
		}
	}
	
	/**
	 * Adds one stpentry row per relation entry whose supplier-side or demand-side settle parameter
	 * matched, and none when neither side matched. Each row carries the relation head's supplier
	 * and demand next to the entry's own, and settleparam or settleparam_d is set only for the
	 * side that matched.
	 */
	private void showSettleParam(List<DynamicObject> bills,ISMRequestContext requestContext) {
		final IDataModel model = this.getModel();
		Map<Long, List<AbstractRelationModel>> relations = requestContext.getRelations();
		for (DynamicObject bill : bills) {
			Long billId = DynamicObjectUtil.getPkValue(bill);
			String billNo = bill.getString("billno");
			List<AbstractRelationModel> relationModels = relations.get(billId);
			// Bills that have no relations add no rows.
			if(relationModels == null) {continue;}
			for(AbstractRelationModel relModel:relationModels) {
				DynamicObject relationObj = relModel.getRelationObj();
				Long headSupplierId = relModel.getSupplierId();
				Long headDemandId = relModel.getDemandId();
				for (RelationEntryModel relEntryModel : relModel.getRelationEntries()) {
					Long entrySupplierId = relEntryModel.getSupplierId();
					Long entryDemandId = relEntryModel.getDemandId();
					int entrySeq = relEntryModel.getObj().getInt("seq");
					MatchResult<SettleParamMatchUnit> supplierParamMU = relEntryModel.getSupplierParamMU();
					MatchResult<SettleParamMatchUnit> demandParamMU = relEntryModel.getDemandParamMU();
					if ((supplierParamMU != null && supplierParamMU.isMatch())
							|| (demandParamMU != null && demandParamMU.isMatch())) {
						int row = model.createNewEntryRow("stpentry");
						model.setValue("stpbillno", billNo, row);
						model.setValue("stprelation", relationObj, row);
						model.setValue("stpsupplier", headSupplierId, row);
						model.setValue("stpdemand", headDemandId, row);
						model.setValue("stprelationseq", entrySeq, row);
						model.setValue("stpesupplier", entrySupplierId, row);
						model.setValue("sptedemand", entryDemandId, row);
						if (supplierParamMU != null && supplierParamMU.isMatch()) {
							model.setValue("settleparam", supplierParamMU.getMatchedUnit().getResultObject(), row);
						}
						if (demandParamMU != null && demandParamMU.isMatch()) {
							model.setValue("settleparam_d", demandParamMU.getMatchedUnit().getResultObject(), row);
						}
					}
				}
			}
		}
	}
	
	private void showProfitPriceRule(List<DynamicObject> bills, ISMRequestContext requestContext) {
		// The column order given to this TableValueSetter must match the order of values in each
		// row array added below, since the entry is created from it in one batch.
		TableValueSetter vs = new TableValueSetter("prjudgebillno", "entryid", "prbsupplier", "prbdemand", "prbprule",
				"pprleid", "pprepsrc","prbpruleseq");
		Map<String, ProfitBillModel> profitBillModels = requestContext.getProfitBillModels();
		Collection<ProfitBillModel> values = profitBillModels.values();
		for(ProfitBillModel model:values) {
			Object billno = model.getObj().get("billno");
			long supplierProfit = model.getSupplierProfit();
			long demandProfit = model.getDemandProfit();
			// When a profit bill has no price rule, or an entry has no rule entry, the row keeps
			// id 0 and seq 0.
			long prid = 0;
			DynamicObject priceRuleObj = model.getPriceRuleObj();
			if(priceRuleObj != null) {
				prid = priceRuleObj.getLong("id");
			}
			Collection<ProfitBillEntryModel> entries = model.getEntries();
			for(ProfitBillEntryModel entry:entries) {
				long eid = entry.getId();
				long preid = 0;
				String prirceSrc = null;
				DynamicObject priceRuleEntryObj = entry.getPriceRuleEntryObj();
				int seq = 0;
				if(priceRuleEntryObj != null) {
					preid = priceRuleEntryObj.getLong("id");
					seq = priceRuleEntryObj.getInt("seq");
				}
				vs.addRow(new Object[]{billno,eid,supplierProfit,demandProfit,prid,preid,prirceSrc,seq});
			}
		}
		((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("profitsettleruleentry",vs);
	}
	
	
	/**
	 * Unlike showSettleJudge, this creates no rows at all when there are no profit judge match
	 * units; otherwise it creates one pbjudgesettleentry row per bill.
	 */
	private void showProfitSettleJudge(List<DynamicObject> bills, ISMRequestContext requestContext) {
		final IDataModel model = this.getModel();
		final Map<Long, MatchResult<?>> matchUnits = requestContext.getMatchUnits(ProfitJudgeMatchUnit.class);
		if (CommonUtils.mapIsEmpty(matchUnits)) {
			return;
		}
		final int[] indexs = model.batchCreateNewEntryRow("pbjudgesettleentry", bills.size());
		int i = 0;
		for (DynamicObject bill : bills) {
			final long billId = bill.getLong("id");
			int index = indexs[i];
			model.setValue("pjudgebillno", bill.getString("billno"), index);
			if (CommonUtils.mapIsNotEmpty(matchUnits)) {
				final MatchResult<?> result = matchUnits.get(billId);
				if (result != null) {
					model.setValue("profitjudge", result.getMatchedUnit().getResultObject(), index);
				}
			}
			i++;
		}
	}
	
	
	/**
	 * Clears generatepath and rebuilds its combo from the new relation's settlerelationdetail
	 * rows, one item per row with id and value set to the row index and caption "supplier
	 * name-demand name"; e.g. detail rows A to B and B to C give item 0 "A-B" and item 1 "B-C".
	 */
	private void changeGenerateRelation(PropertyChangedArgs e) {
		ChangeData[] changeDatas = e.getChangeSet();
		Map<Integer,String> pathKeys = new HashMap<>();
		this.getModel().setValue("generatepath", null);
		for(ChangeData changeData:changeDatas) {
			DynamicObject settleRelation = (DynamicObject)changeData.getNewValue();
			// pathKeys is cleared for each change, so with several changes only the last one's
			// paths remain, and a null new value leaves no items.
			pathKeys.clear();
			if(settleRelation != null) {
				final DynamicObjectCollection paths = settleRelation.getDynamicObjectCollection("settlerelationdetail");
				for(int i=0;i<paths.size();i++) {
					DynamicObject path = (DynamicObject)paths.get(i);
					DynamicObject supplier = path.getDynamicObject("supplier");
					DynamicObject demand = path.getDynamicObject("demand");
					String pathStr = supplier.getString("name") +'-' + demand.getString("name");
					pathKeys.put(i, pathStr);
				}
			}
		}
		final List<ComboItem> itemList = new ArrayList<>(pathKeys.size());
		for(Map.Entry<Integer,String> keys:pathKeys.entrySet()) {
			Integer index = keys.getKey();
			String value = keys.getValue();
			LocaleString caption1 = new LocaleString(value);
			ComboItem item = new ComboItem();
			item.setCaption(caption1);
			item.setId(""+index);
			item.setValue(""+index);
			itemList.add(item);
		}
		ComboEdit generatePathComb = this.getView().getControl("generatepath");
		generatePathComb.setComboItems(itemList);
		this.getView().updateView("generatepath");
	}
	
	private void clickGenerateBill(String billtype) {
		
	}
	
	/**
	 * Gives each bill id in the map a query-no-data failure carrying the bill-not-exist text.
	 */
	private void addErrorInfo(SettleOperResult operateResult, Map<Long, String> billMap) {
		for(long billId:billMap.keySet()) {
			operateResult.addFailInfo(billId, ISMErrorCode.queryNoData(FormLang.curBillNotExist()));
		}
	}
	
	/**
	 * Maps the bill number found in each given row's billno field to the bill-not-exist text;
	 * duplicate numbers collapse into one key, and no rows give an empty map.
	 */
	private Map<String, Object> getErrorInfoWithNo(int... index) {
		final IDataModel model = this.getModel();
		Map<String, Object> errorInfo = new HashMap<>(index.length);
		for(int i:index) {
			String billNo = (String)model.getValue("billno", i);
			errorInfo.put(billNo, FormLang.curBillNotExist());
		}
		return errorInfo;
	}
}
