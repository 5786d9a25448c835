/*
 * Runs a pricing check for the bills selected in the billlist grid and shows the result in the
 * pricingentity grid, with pricingsubentity rows under each pricingentity row. The btnprice button
 * and the pricing toolbar item both lead to doPricingValidate. It loads the selected bills and
 * looks for their settle logs. With no log, it generates settle bills and prices them. Otherwise
 * it rebuilds supplier/demand couple models from the logs and reprices them. showResult then
 * writes one row per settle bill and one sub-row per settle bill entry, and reports failures in
 * grid row order.
 */
package kd.scmc.ism.formplugin.dynpage.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.action.SettleActionFactory;
import kd.scmc.ism.business.helper.SettleBillQueryHelper;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.log.PricingTypeLogHandler;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.model.mapper.DynamicObjectCacheMapper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.control.FormUtils;
import kd.scmc.ism.lang.FormLang;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

public class IsmFuncPricingValidateEdit extends AbstractIsmFuncValidateFormPlugin {

	/**
	 * The super call runs first so the base listeners stay registered; this adds the btnprice
	 * button and the advcontoolbarap toolbar on top of them.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnprice");
		this.addItemClickListeners("advcontoolbarap");
	}
	/**
	 * Only the btnprice key is handled here; every other key is left to the base class.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = FormUtils.getControlEventKey(evt);
		if("btnprice".equals(key)) {
			doPricingValidate();
		}
	}

	/**
	 * The toolbar's pricing item runs the same check as the btnprice button.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if("pricing".equals(itemKey)) {
			doPricingValidate();
        }
	}

	/**
	 * 单据定价验算，取出单据分录选中的行数据，执行定价动作，并显示定价结果<br/>
	 * 定价执行动作列表：1、生成结算单并定价（若结算单不存在） <br/>
	 * 和定价执行动作列表：2、重新定价（若结算单存在）
	 * 
	 */
	private void doPricingValidate() {
		// Clears the previous results first, so that an early return or an exception leaves no
		// stale rows behind.
		this.getModel().deleteEntryData("pricingentity");
		try {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billlist");
			int[] selectRowIndex = entryGrid.getSelectRows();
			// An empty result means none of the selected rows could be loaded as bills, so there
			// is nothing to price.
			List<DynamicObject> selectedBill = this.getSelectedBill(getBillType());
			// 选中的单据不存在，弹出提示信息
			if (CommonUtils.collectionIsEmpty(selectedBill)) {
				// 单条处理
				if (selectRowIndex.length == 1) {
					// Grid indexes start at 0 but messages count from 1, so a selected index of 0
					// is reported as row 1.
					this.getView().showErrorNotification(FormLang.billNotExist(selectRowIndex[0] + 1));
					// 多条处理
				} else {
					this.getView().showMessage(FormLang.allFail(), getBillNotExistErrorInfo(selectRowIndex),
							MessageTypes.Default);
				}
				this.getView().setVisible(true, "tabap", "pricefunction");
				return;
			}

			ISMRequestContext requestContext = buildRequest(selectedBill);
			this.showResult(requestContext, selectedBill, selectRowIndex);
			this.getView().setVisible(true, "tabap", "pricefunction");
		} catch (KDException e) {
			// Only a KDException becomes a tip; any other exception still propagates, but the
			// finally block runs either way.
			this.getView().showTipNotification(e.getMessage());
		} finally {
			// This runs on every path, including the early return, so both grids are refreshed and
			// the result tab is shown even on failure.
			this.getView().updateView("pricingentity");
			this.getView().updateView("pricingsubentity");
			Tab tab = getControl("tabap");
			tab.activeTab("pricefunction");
		}

	}

	/**
	 * 根据请求数据生成请求上下文对象ISMRequestContext，以及对应的结算单（集）<br/>
	 * 定价执行动作列表：1、生成结算单并定价（若结算单不存在） ,或者 <br/>
	 * 执行动作列表：2、重新定价（若结算单存在）
	 */
	public ISMRequestContext buildRequest(Collection<DynamicObject> bills) {
		// Collecting the IDs into a set merges duplicate bills into one ID.
		Set<Long> billIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			billIds.add(bill.getLong("id"));
		}
		// Only logs whose createstatus is E or A count as existing settle bills for the selected
		// sources.
		DynamicObject[] settleLogs = BusinessDataServiceHelper.load("ism_settlelog",
				"sourceid, biztraceno, groupkey,direction,entryentity.settlebilltype, entryentity.settlebilltype, entryentity.settlebillid, entryentity.settlebillno,entryentity.settlepath, entryentity.esupsettleorg, entryentity.edemandorg, entryentity.settlerelation, entryentity.relationtype, entryentity.bizflow",
				new QFilter("sourceid", "in", billIds)
						.and("createstatus", "in",
								new String[] { "E", "A" })
						.toArray());
		// 判断是否存在结算单，不存在则执行逻辑1，否则执行逻辑2
		if (settleLogs.length == 0) {
			ISMRequestContext requestContext = ISMRequestContext.create(getBillType(), billIds);
			executeActions(requestContext, SettleActionFactory.getGenAndPriceActions());
			return requestContext;
		} else {
			ISMRequestContext requestContext = existBillRePrice(bills, Arrays.asList(settleLogs));
			executeActions(requestContext, SettleActionFactory.getPriceActions());
			return requestContext;
		}
	}

	/**
	 * 逻辑2
	 * 
	 * @param bills       原始单据
	 * @param settleLogs  关联的日志数据
	 * @return RequestContext
	 */
	private ISMRequestContext existBillRePrice(Collection<DynamicObject> bills,
			Collection<DynamicObject> settleLogs) {
		// The context is created empty here, unlike in the generate path. Source models, logs and
		// couples are then added by hand.
		ISMRequestContext requestContext = ISMRequestContext.create();
		// 根据原始单据构造SettleBillModel
		for (DynamicObject bill : bills) {
			// The source models are registered before the log loop so that
			// getSrcBillModel(srcBillId) can find them there.
			SettleBillModel billModel = SettleBillModel.build(bill, this.getServiceContext().getMapCfg());
			requestContext.addSrcBillModel(billModel);
		}

		// 按结算路径获取日志分录数据
		Map<Long, DynamicObject> entryPaths = SettleBillQueryHelper.getPathEntyMap(settleLogs);
		Map<String, SettleBillModel> srcBills = new HashMap<>(16);
		Map<String, Long> supBillsInfos = new HashMap<>(16);
		Map<String, Long> demBillsInfos = new HashMap<>(16);
		// 结算单Models
		LinkedHashMap<String, CoupleSettleBillsModel> cpModels = new LinkedHashMap<>(16);
		Map<String, Set<Long>> needQueryBillInfo = new HashMap<>(16);
		for (DynamicObject settleLog : settleLogs) {
			long srcBillId = settleLog.getLong("sourceid");
			for (DynamicObject entry : settleLog
					.getDynamicObjectCollection("entryentity")) {
				String stbillEntity = entry.getDynamicObject("settlebilltype")
						.getString("number");
				long stBillId = entry.getLong("settlebillid");
				long spathId = entry.getLong("settlepath");
				long supOrgId = DynamicObjectUtil
						.getPkValue(entry.getDynamicObject("esupsettleorg"));
				long demOrgId = DynamicObjectUtil
						.getPkValue(entry.getDynamicObject("edemandorg"));
				// 以srcBillId-spathId-supOrgId-demOrgId作为缓存key
				String cacheKey = "" + srcBillId + "-" + spathId + "-" + supOrgId + "-" + demOrgId;
				srcBills.put(cacheKey, requestContext.getSrcBillModel(srcBillId));
				String relType = entry.getString("relationtype");
				// An entry whose relation type is neither supplier nor demand builds no couple and
				// is not queried. A second entry of the same type under one key replaces the first
				// ID.
				if ("supplier".equals(relType)) {
					supBillsInfos.put(cacheKey, stBillId);
				} else if ("demand".equals(relType)) {
					demBillsInfos.put(cacheKey, stBillId);
				} else {
					continue;
				}
				CoupleSettleBillsModel cpModel = cpModels.get(cacheKey);
				if (cpModel == null) {
					cpModel = CoupleSettleBillsModel.build();
					cpModel.setSupplierId(supOrgId);
					cpModel.setDemandId(demOrgId);
					cpModel.setEntrySettleRelation(entryPaths.get(spathId));
					cpModels.put(cacheKey, cpModel);
				}
				// 按结算单实体分组记录待查询的结算单ID
				CommonUtils.mapGetSetValue(needQueryBillInfo, stbillEntity)
						.add(stBillId);
			}
			// The log is stored per source bill because showResult later reads the business
			// direction from it.
			requestContext.getAllLogs().put(srcBillId, SettleLogHandler.load(settleLog));
		}

		// With no supplier or demand entry there is nothing to load, and the context is returned
		// with no couples.
		if (needQueryBillInfo.isEmpty()) {
			return requestContext;
		}
		// 构建供需方结算单信息和CoupleSettleBillsModel模型
		Map<Long, SettleBillModel> sdbillModels = getSupAndDemModels(needQueryBillInfo);
		for (Map.Entry<String, CoupleSettleBillsModel> cpModelEntry : cpModels.entrySet()) {
			String cacheKey = cpModelEntry.getKey();
			CoupleSettleBillsModel model = cpModelEntry.getValue();
			// If a key has only one side, the other ID lookup yields null, and init receives null
			// for that settle bill.
			model.init(srcBills.get(cacheKey), sdbillModels.get(supBillsInfos.get(cacheKey)), sdbillModels.get(
										demBillsInfos.get(cacheKey)));
			requestContext.addSupDemBillInfo(model);
		}
		return requestContext;
	}

	/**
	 * 根据结算单ID，获取结算单模型对象
	 * 
	 * @return 结算单ID与模型对象的映射
	 */
	private Map<Long, SettleBillModel> getSupAndDemModels(Map<String, Set<Long>> needQueryBillInfo) {
		// The result is keyed by settle bill ID across all entities, so an ID found under two
		// entities keeps only the model built last.
		Map<Long, SettleBillModel> sdbillModels = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> billInfo : needQueryBillInfo.entrySet()) {
			String entity = billInfo.getKey();
			Set<Long> values = billInfo.getValue();
			Map<Object, DynamicObject> settleBills = BusinessDataServiceHelper.loadFromCache(entity,
					new QFilter("id", "in", values).toArray());
			for (DynamicObject stbill : settleBills.values()) {
				sdbillModels.put(stbill.getLong("id"),
						SettleBillModel.build(stbill, this.getServiceContext().getMapCfg()));
			}
		}
		return sdbillModels;
	}

	/**
	 * 显示结算单定价结果
	 */
	private void showResult(ISMRequestContext requestContext, List<DynamicObject> selectedBill,
			int[] selectedRowIndex) {
		// The cache mapper turns the currency, unit and tax rate IDs held by the couple entries
		// into data objects.
		DynamicObjectCacheMapper cacheMapper = this.getServiceContext().getService(DynamicObjectCacheMapper.class);
		List<CoupleSettleBillsModel> supDemBillInfos = requestContext.getSupDemBillInfos();
		Map<Long, String> billMap = this.getBillIdAndNo(selectedBill);
		boolean showSuccess = true;
		// 获取业务单据验证失败的错误信息
		String errorInfo = this.getErrorInfo(billMap, supDemBillInfos);
		if (StringUtils.isNotEmpty(errorInfo)) {
			showSuccess = false;
			// 全部单据校验不通过
			if (supDemBillInfos.isEmpty()) {
				// 单条提示
				if (selectedRowIndex.length == 1) {
					this.getView().showErrorNotification(FormLang.pricingValidateFail(selectedRowIndex[0] + 1));
				} else {
					this.getView().showMessage(FormLang.allFail(), errorInfo, MessageTypes.Default);
				}
				return;
			} else {
				// In a partial failure the message is shown and the bills that succeeded are still
				// written out.
				this.getView().showMessage(FormLang.partFail(), errorInfo, MessageTypes.Default);
			}
		}

		// The four type handlers are fetched once. Their getLogInfos maps are keyed by couple ID
		// (currency and exchange rate) or by entry couple ID (price and tax rate).
		PricingTypeLogHandler currencyHandler = requestContext.getPricingLogHandler().getTypeLogHandler("currency");
		PricingTypeLogHandler exrateDateHandler = requestContext.getPricingLogHandler().getTypeLogHandler("exrate");
		PricingTypeLogHandler priceHandler = requestContext.getPricingLogHandler().getTypeLogHandler("price");
		PricingTypeLogHandler taxrateHandler = requestContext.getPricingLogHandler().getTypeLogHandler("taxrate");
		// 模型转表单数据容器
		for (CoupleSettleBillsModel billsModel : supDemBillInfos) {
			// The direction from the source bill's settle log selects which settle bills of the
			// couple are listed. It is null when the source has no log.
			String bizDirect = getBizDirect(requestContext.getLog(billsModel.getSrcBillModel().getId()));
			// 结算单ID与分录行索引的映射
			Map<Long, Integer> billIdToEntry = new HashMap<>(supDemBillInfos.size());
			for (SettleBillModel billModel : billsModel.getModelsByDirect(bizDirect)) {
				int i = this.getModel().createNewEntryRow("pricingentity");
				long id = billModel.getId();
				long srcBillId = billsModel.getSrcBillModel().getId();
				// srcbillid is given the text that billMap holds for the source bill, not the raw
				// ID.
				this.getModel().setValue("srcbillid", billMap.get(srcBillId), i);
				this.getModel().setValue("pricingbillid", id, i);
				this.getModel().setValue("pricingbllno", billModel.getObj().get("billno"), i);
				this.getModel().setValue("pricingbillentity", billModel.getBillEntityType(), i);
				this.getModel().setValue("pricingsettlecurrency", billsModel.getSettleCurrencyId(), i);
				this.getModel().setValue("pricingexratedate", billsModel.getExRateDate(), i);
				StringBuilder headInfo = new StringBuilder();
				// An unpriced couple shows only its reason; a priced one shows its currency and
				// exchange-rate-date log lines.
				if (!billsModel.isPricing()) {
					headInfo.append(billsModel.getPricedReason());
					headInfo.append("\n");
				} else {
					List<String> curInfo = currencyHandler.getLogInfos().get(billsModel.getId());
					headInfo.append(PricingLang.currencyInfo(curInfo));
					headInfo.append("\n");
					List<String> exrateInfo = exrateDateHandler.getLogInfos().get(billsModel.getId());
					headInfo.append(PricingLang.exrateDateInfo(exrateInfo));
					headInfo.append("\n");
				}
				String pricingLog = headInfo.toString();
				this.getModel().setValue("pricinglog", pricingLog, i);
				this.getModel().setValue("pricinglog_tag", pricingLog, i);
				// The price rule is filled in only when the log text lacks the
				// PricingLang.priceBlueBill() marker.
				if (!pricingLog.contains(PricingLang.priceBlueBill())) {
					this.getModel().setValue("pricingpricerule", billsModel.getPriceRuleObj(), i);
				}
				// 记录结算单对应行索引
				billIdToEntry.put(id, i);
			}
			List<CoupleSettleBillEntriesModel> cpEntries = billsModel.getEntries();
			for (CoupleSettleBillEntriesModel cpEntryModel : cpEntries) {
				for (SettleBillEntryModel entryModel : cpEntryModel.getModels()) {
					long id = entryModel.getBillModel().getId();
					Integer i = billIdToEntry.get(id);
					// Reads the sub-entry collection of row i; addNew appends a sub-row to that
					// row.
					DynamicObjectCollection value = (DynamicObjectCollection) this.getModel()
							.getValue("pricingsubentity", i);
					// 赋值定价信息
					DynamicObject pricingSub = value.addNew();
					pricingSub.set("pricingentryid", entryModel.getId());
					pricingSub.set("pricingseq", entryModel.getObj().get("seq"));
					DynamicObject materialObj = (DynamicObject) entryModel.getValue("material");
					// The material is turned into its master object only when the entry has one;
					// otherwise pricingmaterial stays unset.
					if (materialObj != null) {
						DynamicObject material = DynamicObjectUtil.getMaterialMasterObject(materialObj);
						pricingSub.set("pricingmaterial", material);
					}
					pricingSub.set("pricingcurrency", cacheMapper.get("bd_currency", cpEntryModel.getPriceCurrencyId()));
					pricingSub.set("pricingunit",
							cacheMapper.get("bd_measureunits", cpEntryModel.getPriceUnit()));
					// Both the repriced values and the calculated values are stored, so the two
					// can be compared side by side.
					pricingSub.set("pricingprice", cpEntryModel.getRePrice());
					pricingSub.set("pricingtaxprice", cpEntryModel.getRePriceWithTax());
					pricingSub.set("pricingtaxrate", cacheMapper.get("bd_taxrate", cpEntryModel.getTaxRateId()));
					pricingSub.set("pricingunit2", entryModel.getValue("unit"));
					pricingSub.set("pricingcalprice", cpEntryModel.getCalPrice());
					pricingSub.set("pricingcaltaxprice", cpEntryModel.getCalPriceWithTax());
					StringBuilder entryInfo = new StringBuilder();
					// Same pattern as the header log, but using the price and tax rate handlers
					// keyed by entry couple ID.
					if (!cpEntryModel.isPricing()) {
						entryInfo.append(cpEntryModel.getPricedReason());
						entryInfo.append("\n");
					} else {
						List<String> priceInfo = priceHandler.getLogInfos().get(cpEntryModel.getId());
						entryInfo.append(PricingLang.priceInfo(priceInfo));
						entryInfo.append("\n");
						List<String> taxrateInfo = taxrateHandler.getLogInfos().get(cpEntryModel.getId());
						entryInfo.append(PricingLang.taxRateInfo(taxrateInfo));
						entryInfo.append("\n");
					}
					pricingSub.set("pricingentrylog", entryInfo.toString());
					pricingSub.set("pricingentrylog_tag", entryInfo.toString());
				}
			}
		}
		// The success notice appears only when getErrorInfo returned empty text.
		if (showSuccess) {
			this.getView().showSuccessNotification(ModelLang.settleSuccess());
		}
		this.getView().updateView("pricingentity");
	}

	private String getErrorInfo(Map<Long, String> selectedBill, List<CoupleSettleBillsModel> supDemBillInfos) {
		// 查询业务单据已经不存在了
		Map<Long, String> notExistBill = getSelectedBillNotExist(selectedBill);
		Set<Long> hasSettleBillIds = new HashSet<>(supDemBillInfos.size());
		for (CoupleSettleBillsModel billModel : supDemBillInfos) {
			hasSettleBillIds.add(billModel.getSrcBillModel().getId());
		}
		List<String> noSettleBillNo = new ArrayList<>(16);
		// A selected bill that produced no couple model counts as a pricing failure.
		for (Map.Entry<Long, String> entry : selectedBill.entrySet()) {
			if (!hasSettleBillIds.contains(entry.getKey())) {
				noSettleBillNo.add(entry.getValue());
			}
		}
		StringBuilder errorInfo = new StringBuilder();
		// The TreeMap sorts the messages by row index. If a row is in both groups, its
		// pricing-fail message overwrites the not-exist message. For example, row indexes 2
		// (missing) and 0 (failed) print as row 1 and then row 3.
		Map<Integer, String> errorInfoMap = new TreeMap<>();
		for (long index : notExistBill.keySet()) {
			errorInfoMap.put((int) index, FormLang.billNotExist((int) index + 1));
		}
		if (!noSettleBillNo.isEmpty()) {
			List<Integer> noSettleBillIndex = getBillIndex(noSettleBillNo);
			for (int rowIndex : noSettleBillIndex) {
				errorInfoMap.put(rowIndex, FormLang.pricingValidateFail(rowIndex + 1));
			}
		}
		for (Map.Entry<Integer, String> entry : errorInfoMap.entrySet()) {
			errorInfo.append(entry.getValue());
			errorInfo.append("\n");
		}
		return errorInfo.toString();
	}

	/**
	 * One line per selected index, counted from 1, so indexes {0, 3} give messages for rows 1 and
	 * 4.
	 */
	public String getBillNotExistErrorInfo(int[] rowIndex) {
		StringBuilder errorInfo = new StringBuilder();
		for (int index : rowIndex) {
			// 行号从1开始显示
			errorInfo.append(FormLang.billNotExist(index + 1));
			errorInfo.append("\n");
		}
		return errorInfo.toString();
	}
	
	/**
	 * Returns null when the source bill has no stored log, and that null is passed on to
	 * getModelsByDirect.
	 */
	private String getBizDirect(SettleLogHandler logHandler) {
		if (logHandler != null) {
			return logHandler.getDataLog().getString("direction");
		}
		return null;
	}
}
