/*
 * Prices profit-bill entries at accounting cost by calling the cost-accounting service in one
 * batch. A call first loads, per bill entity, which bill head and entry fields feed each cost
 * parameter. It then builds parameters for each entry: real-warehouse entries use queried bill
 * rows, plus fixed values from the profit-center service for non-internal ones, while virtual
 * (logistics) entries use their linked supply-side entry. Finally it writes the price, or a
 * failure reason, back to each entry. The mapping maps, profitCenterParams, entryId2SettleModel,
 * failInfos, billType and entryNumber are instance state that these steps fill and read in that
 * order.
 */
package kd.scmc.ism.common.model.pricing.profit.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * The results of invokeBizService come back as Object and are cast to typed maps, hence the
 * unchecked suppression.
 */
@SuppressWarnings("unchecked")
public class ProfitCostPriceProfitPricing extends AbstractPriceProfitPricing {

	public ProfitCostPriceProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	/**
	 * Entity name of the first entry's bill; it is used both as the query target and as the key
	 * for the field-mapping lookup of real-warehouse entries.
	 */
	private String billType;
	/**
	 * Entry entity key of the first entry; entry-level fields are read as this key, then ".", then
	 * the field key.
	 */
	private String entryNumber;

	protected static final Log logger = LogFactory.getLog(ProfitCostPriceProfitPricing.class);

	/**
	 * 按核算成本价取价。实仓单为内部交易类型时，不调用利润中心接口查询固定入参。
	 */
	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillEntryModel> models,
			ISMRequestContext context) {
		// Holds the unique IDs that received a valid price; an empty input returns it empty at
		// once.
		Set<Long> ids = new HashSet<>(models.size());
		if (models.isEmpty()) {
			return ids;
		}
		List<CoupleSettleBillsModel> supDemBillInfos = context.getSupDemBillInfos();
		ProfitBillEntryModel[] modelsArr = models.toArray(new ProfitBillEntryModel[0]);
		// Only the first entry is read, so every entry in one call is handled with this bill type
		// and entry key.
		this.billType = modelsArr[0].getBillEntityType();
		this.entryNumber = modelsArr[0].getEntryEntity();
		PricingLogHandler logHandler = context.getPricingLogHandler();
		// 1、获取单据分录对应的价格字段取值
		Map<Long, Map<String, Object>> allParams = null;
		try {
			// Must run before loadCostBillMap and the build methods, which read the head and entry
			// mapping maps it fills.
			loadCostBillFieldMap();
			Map<Long, DynamicObject> billData = loadCostBillMap(models, supDemBillInfos);
			allParams = new HashMap<>(models.size());
			Map<Long, Map<String, Object>> fixFieldResult = null;
			// profitCenterParams only gets entries from non-internal real-warehouse rows, so when
			// every row is internal or virtual the profit-center call is skipped.
			if (!profitCenterParams.isEmpty()) { // 利润中心传参
				logger.info("ProfitCostPriceProfitPricing=====利润中心取成本价调用接口查询固定入参带值字段:"
						+ profitCenterParams);
				fixFieldResult = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cal",
						"ProfitCenterService", "getSettleParamByProfitCenter", new Object[] { profitCenterParams });
				logger.info("ProfitCostPriceProfitPricing=====利润中心取成本价返回固定入参为:" + fixFieldResult);
			}
			for (ProfitBillEntryModel model : models) {
				model.setSettlePriceSource("cost");
				long uniqueId = model.getUniqueId();
				Boolean isLogisticsBill = model.getIsLogisticsBill();
				// Such entries get no parameters; unless failInfos holds a reason, they fail in
				// step 3 because the price result has no row for them.
				if (isLogisticsBill == null) { // 单据类型未知时跳过
					continue;
				}
				Map<String, Object> params;
				if (isLogisticsBill) {
					params = buildParamByVirtualBill(model, entryId2SettleModel.get(uniqueId));
				} else {
					Map<String, Object> fixField = new HashMap<>(16);
					if (fixFieldResult != null) {
						Map<String, Object> curFixField = fixFieldResult.get(uniqueId);
						// An error message from the profit-center service becomes the entry's
						// failure reason, and the entry is left out of the price request.
						if (curFixField != null && curFixField.get("errormsg") != null) {
							failInfos.put(model.getUniqueId(), (String) curFixField.get("errormsg"));
							continue;
						} else if (curFixField != null) {
							fixField = curFixField;
						}
					}
					// Bill rows are keyed by entry ID (getId), while every other map here is keyed
					// by unique ID.
					params = buildParamByRealBill(model, billData.get(model.getId()), fixField);
				}
				// A null result means the builder has already put a reason into failInfos.
				if (params == null) {
					continue;
				}
				allParams.put(uniqueId, params);
			}
			logger.info("ProfitCostPriceProfitPricing=====利润中心取成本价查询参数:" + allParams);
			// 2、获取价格信息
			Map<Object, Map<String, Object>> priceResult = (Map<Object, Map<String, Object>>) DispatchServiceHelper
					.invokeBizService("fi", "cal", "CalCostPriceService", "getPrice4ExtSys", new Object[] { "N",
							allParams });
			logger.info("ProfitCostPriceProfitPricing=====利润中心取成本价返回结果:" + priceResult);
			// 3、设置价格信息,记录失败日志
			for (ProfitBillEntryModel model : models) {
				// This second pass covers every entry, including those skipped above, so each one
				// ends with either a price or a failure reason.
				model.setSettlePriceSource("cost");
				long uniqueId = model.getUniqueId();
				String failReason;
				// A recorded reason takes precedence over whatever the price service returned.
				if (failInfos.containsKey(uniqueId)) {
					failReason = failInfos.get(uniqueId);
					model.setFailReason(failReason);
					logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
					continue;
				} else if (priceResult == null) {
					failReason = PricingLang.priceFail();
					model.setFailReason(failReason);
					logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
					continue;
				}
				// The lookup uses the boxed long unique ID, so a row is found only if the service
				// keyed it by a Long.
				Map<String, Object> rowPriceInfo = priceResult.get(uniqueId);
				if (rowPriceInfo == null || rowPriceInfo.isEmpty()) {
					failReason = PricingLang.priceFail();
					model.setFailReason(failReason);
					logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
					continue;
				}
				Long currencyId = (Long) rowPriceInfo.get("currency");
				BigDecimal price = (BigDecimal) rowPriceInfo.get("price");
				Long unitId = (Long) rowPriceInfo.get("unit");
				// Currency and price are required; unit may be null and is passed on as is.
				if (currencyId == null || price == null) {
					failReason = PricingLang.priceIsNull();
					model.setFailReason(failReason);
					logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
					continue;
				}
				// The same cost price is passed as both price arguments; if zero-price validation
				// rejects it, the entry gets the zero-price reason.
				if (!validateZeroPrice(pricingkey, logHandler, model, price, price)) {
					model.setFailReason(PricingLang.priceIsZero());
					continue;
				}
				setPriceAndLog(price, price, currencyId, unitId, model, logHandler, pricingkey);
				ids.add(uniqueId);
			}
		} catch (Exception e) {
			// Any exception from loading, mapping or the service calls stamps its message on every
			// entry; a null message becomes the text "null".
			logger.error("ProfitCostPriceProfitPricing利润中心取成本价异常:", e);
			for (ProfitBillEntryModel model : models) {
				model.setSettlePriceSource("cost");
				long uniqueId = model.getUniqueId();
				model.setFailReason(String.valueOf(e.getMessage()));
				logHandler.logFailInfo("p_price", uniqueId, pricingkey, e.getMessage());
			}
		}
		return ids;
	}

	/**
	 * 加载不同单据的字段映射配置
	 * key:
	 * --单据标识
	 * value:
	 * --value:
	 * ----key:成本字段名称
	 * ----value:单据字段标识
	 */
	private Map<String, Map<String, String>> costHeadBillFieldMap = new HashMap<>(16);
	/**
	 * Per entity: cost parameter name to entry field key, stored without the entry prefix, which
	 * is added when reading.
	 */
	private Map<String, Map<String, String>> costEntryBillFieldMap = new HashMap<>(16);
	/**
	 * One map per non-internal real-warehouse entry with eid (unique ID), profitcenterid (supplier
	 * side) and cprofitcenterid (demand side).
	 */
	private List<Map<String, Object>> profitCenterParams = new ArrayList<>(16);
	/**
	 * Unique ID of a virtual entry to its linked supply-side entry; the value is null when that
	 * entry is not among the supply bills.
	 */
	private Map<Long, SettleBillEntryModel> entryId2SettleModel = new HashMap<>(16);
	/**
	 * Failure reasons keyed by unique ID, filled by loadCostBillMap's callers, the builders and
	 * the profit-center result.
	 */
	private Map<Long, String> failInfos = new HashMap<>(16);

	/**
	 * 查询单据数据
	 */
	private Map<Long, DynamicObject> loadCostBillMap(Collection<ProfitBillEntryModel> models,
			List<CoupleSettleBillsModel> supDemBillInfos) {
		// 对于虚拟凭证，需取供方分录的取价字段作为取价参数
		Map<Long, SettleBillEntryModel> supBillIds2ModelMap = new HashMap<>(16);
		// Indexes the entries of every supply bill by entry ID, so virtual entries can find their
		// linked supply entry.
		for (CoupleSettleBillsModel supDemBillInfo : supDemBillInfos) {
			SettleBillModel supBillModel = supDemBillInfo.getSupBillModel();
			List<SettleBillEntryModel> entries = supBillModel.getEntries();
			for (SettleBillEntryModel entry : entries) {
				supBillIds2ModelMap.put(entry.getId(), entry);
			}
		}
		// 按单据ID汇总需要查询的分录ID
		Map<Long, Set<Long>> billToBillIds = new HashMap<>(16);
		for (ProfitBillEntryModel model : models) {
			DynamicObject billData = model.getObj();
			long id = model.getBillModel().getId();
			long entryId = model.getId();
			long uniqueId = model.getUniqueId();
			ProfitBillModel billModel = model.getBillModel();
			long supplierProfit = billModel.getSupplierProfit();
			long demandProfit = billModel.getDemandProfit();
			Boolean isLogisticsBill = model.getIsLogisticsBill();
			if (isLogisticsBill == null) { // 单据类型未知时跳过
				continue;
			} else if (!isLogisticsBill) { // 实仓
				boolean isInternal = false;
				// The internal-company flag is checked only for purchase-in and sales-out bills;
				// any other type counts as non-internal and is sent to the profit center.
				if ("im_purinbill".equals(billType)) { // 采购业务
					isInternal = billData.getBoolean("supplier.chkisinternalcompany");
				} else if ("im_saloutbill".equals(billType)) { // 销售业务
					isInternal = billData.getBoolean("customer.chkisinternalcompany");
				}
				if (!isInternal) {
					Map<String, Object> profitCenterParamMap = new HashMap<>(16);
					profitCenterParamMap.put("eid", uniqueId);
					profitCenterParamMap.put("profitcenterid", supplierProfit);
					profitCenterParamMap.put("cprofitcenterid", demandProfit);
					profitCenterParams.add(profitCenterParamMap);
				}
				// Real-warehouse entries are grouped by bill ID so that one query covers each
				// bill.
				billToBillIds.computeIfAbsent(id, key -> new HashSet<>()).add(entryId);
			} else { // 虚拟凭证
				// Only the first coupled entry ID is used as the supply entry.
				Long supplyEntryId = model.getCoupleEntryId()[0]; // 关联的供方分录ID
				entryId2SettleModel.put(uniqueId, supBillIds2ModelMap.get(supplyEntryId));
			}
		}
		Map<Long, DynamicObject> result = new HashMap<>(16);
		// With only virtual entries there is nothing to query and the map stays empty.
		if (!billToBillIds.isEmpty()) {
			// 需要查询的字段:基础字段+取价参数.单据内必定用id和entryNumber.id进行拼接
			Set<String> selectFields = new HashSet<>(16);
			selectFields.add("id");
			String billEntryId = this.entryNumber + ".id";
			selectFields.add(billEntryId);
			addQuoteField4Selector(selectFields, costHeadBillFieldMap.get(billType), this.entryNumber, true);
			addQuoteField4Selector(selectFields, costEntryBillFieldMap.get(billType), this.entryNumber, false);
			Set<Long> entryIds = new HashSet<>(16);
			billToBillIds.values().forEach(entryIds::addAll);
			String selector = CommonUtils.transToStr(selectFields);
			// Filtering by bill ID returns one flat row per entry of those bills, so rows are kept
			// only for requested entry IDs: if bill 10 has entries 1, 2 and 3 and only 1 and 3 are
			// priced, the row for 2 is dropped.
			QFilter idFilter = new QFilter("id", "in", billToBillIds.keySet());
			// 查询单据对象
			DynamicObjectCollection billData = QueryServiceHelper
					.query(billType, selector, idFilter.toArray());
			billData.forEach(bill -> {
				long entryId = bill.getLong(billEntryId);
				if (entryIds.contains(entryId)) {
					result.put(entryId, bill);
				}
			});
		}
		return result;
	}

	/**
	 * 添加引用字段到选择字段
	 */
	private void addQuoteField4Selector(Set<String> selectFields, Map<String, String> quoteFields, String entryNumber,
			boolean isHeadField) {
		// A missing or empty mapping adds no fields.
		if (quoteFields != null && !quoteFields.isEmpty()) {
			quoteFields.values().forEach(f -> {
				if (!isHeadField) {
					// Entry fields are prefixed so the flat query can resolve them, for example
					// entry key E and field f give "E.f".
					f = entryNumber + "." + f;
				}
				selectFields.add(f);
			});
		}
	}

	/**
	 * 根据虚拟凭证对应的供方分录数据构建取价参数
	 */
	private Map<String, Object> buildParamByVirtualBill(ProfitBillEntryModel model,
			SettleBillEntryModel supEntryModel) {
		// Without a supply entry no parameters can be read, so a reason is recorded and null
		// returned.
		if (supEntryModel == null) {
			String failReason = ResManager.loadKDString("供方分录缺失，无法获取核算成本价格。", "NotSupplierEntry",
					"scmc-ism-form");
			failInfos.put(model.getUniqueId(), failReason);
			return null;
		}
		SettleBillModel billModel = supEntryModel.getBillModel();
		String billEntityType = billModel.getBillEntityType();
		Map<String, Object> params = new HashMap<>(16);
		// 构建取价参数
		params.putAll(getVirtualPricingParam(billModel, costHeadBillFieldMap.get(billEntityType)));
		params.putAll(getVirtualPricingParam(supEntryModel, costEntryBillFieldMap.get(billEntityType)));
		// Empty means the supply bill's entity has no mapped fields.
		if (CommonUtils.mapIsEmpty(params)) {
			String failReason = ResManager.loadKDString("没有在核算配置参数，取核算成本价失败。", "NotCostPricingParamConfig",
					"scmc-ism-form");
			failInfos.put(model.getUniqueId(), failReason);
			return null;
		}
		// Both keys are set last, so they override any mapped parameter of the same name; the
		// profit center is always the supplier's.
		params.put("profitcenter", model.getBillModel().getSupplierProfit());
		params.put("entityobject", billEntityType);
		return params;
	}

	/**
	 * 根据虚拟凭证关联的供方数据单据获取核算成本价的取价参数
	 */
	private Map<String, Object> getVirtualPricingParam(ISettleBillModel model, Map<String, String> billKeyMap) {
		// No mapping for the entity gives no parameters.
		if (CommonUtils.mapIsEmpty(billKeyMap)) {
			return new HashMap<>();
		}
		Map<String, Object> paramMap = new HashMap<>(billKeyMap.size());
		for (Map.Entry<String, String> headMap : billKeyMap.entrySet()) {
			String key = headMap.getKey();
			Object value = model.getObj().get(headMap.getValue());
			// Reference values are sent as a primary key, obtained through DynamicObjectUtil,
			// instead of as the object itself.
			if (value instanceof DynamicObject) {
				value = DynamicObjectUtil.getPkValue(DynamicObjectUtil
						.getMaterialMasterObject((DynamicObject) value));
			}
			paramMap.put(key, value);
		}
		return paramMap;
	}

	/**
	 * 根据实仓数据构建取价参数
	 */
	private Map<String, Object> buildParamByRealBill(ProfitBillEntryModel model, DynamicObject curRowData,
			Map<String, Object> fixedParams) throws KDBizException {
		Map<String, Object> params = new HashMap<>(16);
		// Fixed values from the profit-center service go in first, and mapped fields with the same
		// names are skipped later, so fixed values win.
		params.putAll(fixedParams);
		params
				.putAll(getPricingParam(costHeadBillFieldMap.get(billType), curRowData, fixedParams, true));
		params.putAll(getPricingParam(costEntryBillFieldMap.get(billType),
				curRowData, fixedParams, false));
		// Fixed values alone are enough to make this map non-empty.
		if (CommonUtils.mapIsEmpty(params)) {
			String failReason = ResManager.loadKDString("没有在核算配置参数，取核算成本价失败。", "NotCostPricingParamConfig",
					"scmc-ism-form");
			failInfos.put(model.getUniqueId(), failReason);
			return null;
		}
		// A mapped material is replaced by the entry model's material value.
		if (params.containsKey("material")) {
			params.put("material", model.getValue("material")); // 物料取分录模型上的值
		}
		params.put("profitcenter", model.getBillModel().getSupplierProfit());
		params.put("entityobject", billType);
		return params;
	}

	/**
	 * 根据实仓单获取核算成本价的取价参数
	 */
	private Map<String, Object> getPricingParam(Map<String, String> billKeyMap, DynamicObject rowData,
			Map<String, Object> fixedParams, boolean isHeadField) {
		if (CommonUtils.mapIsEmpty(billKeyMap)) {
			return new HashMap<>();
		}
		Map<String, Object> paramMap = new HashMap<>(billKeyMap.size());
		for (Map.Entry<String, String> headMap : billKeyMap.entrySet()) {
			String key = headMap.getKey();
			// Keys already supplied by the profit-center service are not read from the bill again.
			if (fixedParams.containsKey(key)) { // 公共查询带值字段不用从单据上再找一次
				continue;
			}
			String valueKey = headMap.getValue();
			if (!isHeadField) {
				valueKey = this.entryNumber + "." + valueKey;
			}
			// If the query returned no row for this entry, rowData is null and this throws, which
			// handlePricing turns into a failure for every entry.
			Object value = rowData.get(valueKey);
			// Reference values are reduced to a primary key, the same way as for virtual entries.
			if (value instanceof DynamicObject) {
				value = DynamicObjectUtil.getPkValue(DynamicObjectUtil
						.getMaterialMasterObject((DynamicObject) value));
			}
			paramMap.put(key, value);
		}
		return paramMap;
	}

	/**
	 * 加载不同单据的字段映射配置
	 * key:
	 * --单据标识
	 * value:
	 * --value:
	 * ----key:成本字段名称
	 * ----value:单据字段标识
	 */
	private void loadCostBillFieldMap() {
		// The mapping config supplies the entity names to ask the cost service about and each
		// entity's entry key.
		SettleBillMapCfg mapCfg = getServiceContext().getMapCfg();
		Set<String> billEntitys = mapCfg.getBillEntitys();
		Map<String, Map<String, String>> resultMapping = (Map<String, Map<String, String>>) DispatchServiceHelper
				.invokeBizService("fi", "cal", "CalCostPriceService", "getBillFields", new Object[] { new HashSet<>(
						billEntitys) });
		// With no mapping returned, both maps keep their earlier contents, so entities without a
		// mapping later fail as not configured.
		if (CommonUtils.mapIsEmpty(resultMapping)) {
			return;
		}
		for (Map.Entry<String, Map<String, String>> entity : resultMapping.entrySet()) {
			String entityName = entity.getKey();
			String billentryName = mapCfg.getFieldKey(entityName, "billentry"); // 单据内分录的字段标识
			parseCalMapField(entityName, entity.getValue(), billentryName);
		}
	}

	/**
	 * Splits one entity's cost-to-bill field mapping by the parent of each field: a field whose
	 * parent is the main entity goes to the head map, one whose parent is the configured entry
	 * goes to the entry map, and any other field is dropped.
	 */
	private void parseCalMapField(String key, Map<String, String> value, String billentryName) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(key);
		String entityName = dataEntityType.getName();
		Map<String, String> headMap = new HashMap<>(16);
		Map<String, String> entryMap = new HashMap<>(16);
		for (Map.Entry<String, String> fieldKeys : value.entrySet()) {
			String costfieldKey = fieldKeys.getKey();
			String billfieldKey = fieldKeys.getValue();
			// 校验核算返回的单据字段标识在单据中是否存在
			IDataEntityProperty findProperty = dataEntityType.findProperty(billfieldKey);
			// An unknown field key aborts the whole load with a KDBizException, which
			// handlePricing's catch turns into a failure for all entries.
			if (findProperty == null) {
				throw new KDBizException(ResManager.loadKDString(
						"“{0}”中不存在标识为“{1}”的字段，请检查“核算字段映射配置”中标识为“{2}”的字段映射配置是否正确。",
								"ISM-W-275847", "scmc-ism-form",
								new Object[] { dataEntityType.getDisplayName().getLocaleValue(),
										billfieldKey, costfieldKey }));
			}
			// Fields with a nameless parent cannot be placed in either map and are ignored.
			String parentKey = findProperty.getParent().getName();
			if (StringUtils.isEmpty(parentKey)) {
				continue;
			} else if (parentKey.equals(entityName)) {
				headMap.put(costfieldKey, billfieldKey);
			} else if (parentKey.equals(billentryName)) {
				// Only the last key segment is kept, because readers add the entry prefix
				// themselves.
				entryMap.put(costfieldKey, DynamicObjectUtil.getLastKey(billfieldKey));
			}
		}
		// Each load replaces the entity's maps, so a mapping removed from the cost service no
		// longer applies.
		this.costHeadBillFieldMap.put(entityName, headMap);
		this.costEntryBillFieldMap.put(entityName, entryMap);
	}
}
