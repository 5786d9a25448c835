/*
 * Re-prices profit-center settlement detail rows that arrive as parameter maps, and returns one
 * result map per price detail ID. batchRePrice groups the maps by entity number and passes each
 * group to doPriceByEntity. That method builds profit bill models through a factory, loads
 * supplier-side bills into a request context, runs the profit re-pricing action pipeline over that
 * context, and then turns each matched entry model into a result. A group that throws yields a
 * failure map for each of its detail IDs instead. Every ID passes through toLong, so a missing or
 * unparsable value becomes 0 and is treated as absent.
 */
package kd.scmc.ism.mservice.settlebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.action.SettleActionFactory;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.args.CreateProfitBillResult;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.MServiceLang;
import kd.scmc.ism.model.bill.ProfitBillModelFactory;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;
import kd.scmc.ism.mservice.api.ProfitRePricingService;

/**
 * 利润决算单重取价服务实现
 * <p>
 * 按实体编号分组，通过 ProfitBillModelFactory 构造 ProfitBillModel 和 EntryModel，
 * 执行重取价流水线后按价格明细返回取价结果。
 * </p>
 *
 * @see ProfitRePricingService
 * @see ProfitBillEntryModel
 */
public class ProfitRePricingServiceImpl implements ProfitRePricingService {

	/** 日志对象 */
	private static final Log log = LogFactory.getLog(ProfitRePricingServiceImpl.class);

	/** 参数 Map 中的参数名：源单据ID */
	private static final String PARAM_SRC_ID = "srcId";
	/** 参数 Map 中的参数名：源单分录ID */
	private static final String PARAM_SRC_ENTRY_ID = "srcEntryId";
	/** 参数 Map 中的参数名：实体编号 */
	private static final String PARAM_ENTITY_NUMBER = "entityNumber";
	/** 参数 Map 中的参数名：供应利润中心ID */
	private static final String PARAM_SUPPLY_PROFIT = "supplyProfit";
	/** 参数 Map 中的参数名：需求利润中心ID */
	private static final String PARAM_DEMAND_PROFIT = "demandProfit";
	/** 参数 Map 中的参数名：供应侧分录ID */
	private static final String PARAM_SUPPLY_ENTRY_ID = "supplyEntryId";
	/** 参数 Map 中的参数名：需求侧分录ID */
	private static final String PARAM_DEMAND_ENTRY_ID = "demandEntryId";
	/** 参数 Map 中的参数名：价格明细ID */
	private static final String PARAM_PRICE_DETAIL_ID = "priceDetailId";
	/** 参数 Map 中的参数名：供应侧单据类型实体标识 */
	private static final String PARAM_SUPPLY_BILL_ENTITY = "supplyBillEntity";
	/** 参数 Map 中的参数名：供应侧单据ID */
	private static final String PARAM_SUPPLY_BILL_ID = "supplyBillId";

	/**
	 * 批量重取价
	 * <p>
	 * 将传入的 params 按 entityNumber 分组，每组独立执行取价，
	 * 最终将各批次结果合并返回；某组失败时，该组每条明细返回失败结果。
	 * </p>
	 */
	@Override
	public Map<Long, Map<String, Object>> batchRePrice(List<Map<String, Object>> params) {
		// The count is logged before the null check, so a null list is logged as 0.
		log.info("利润中心重取价服务，传入参数条数："
			+ (params == null ? 0 : params.size()));
		// 1. 校验入参
		if (params == null || params.isEmpty()) {
			// Null or empty input returns a new mutable empty map rather than failing.
			return new HashMap<>();
		}
		// 2. 按实体编号分组，每组独立算价
		Map<String, List<Map<String, Object>>> paramsByEntity = new HashMap<>(4);
		for (Map<String, Object> param : params) {
			String entityNumber = (String) param.get(PARAM_ENTITY_NUMBER);
			// Params without an entity number are dropped here, so they get no entry in the result
			// at all, not even a failure entry.
			if (entityNumber == null || entityNumber.isEmpty()) {
				continue;
			}
			paramsByEntity.computeIfAbsent(entityNumber, k -> new ArrayList<>()).add(param);
		}
		// 3. 逐分组调用算价并汇总结果
		Map<Long, Map<String, Object>> allResults = new HashMap<>(params.size());
		for (Map.Entry<String, List<Map<String, Object>>> entry : paramsByEntity.entrySet()) {
			String entityNumber = entry.getKey();
			List<Map<String, Object>> entityParams = entry.getValue();
			try {
				// Group results are merged with putAll, so if the same priceDetailId appears in
				// two groups, the group processed later wins; HashMap gives no fixed group order.
				Map<Long, Map<String, Object>> entityResults = doPriceByEntity(entityNumber, entityParams);
				allResults.putAll(entityResults);
			} catch (Exception e) {
				// The catch wraps the whole group, so one bad row makes every row of that entity
				// fail, while results already merged from other groups are kept.
				log.error("利润中心重取价失败，entityNumber=" + entityNumber, e);
				// 为本批次每条明细填充失败结果
				for (Map<String, Object> param : entityParams) {
					Long priceDetailId = toLong(param.get(PARAM_PRICE_DETAIL_ID));
					// toLong returns a primitive, so this is a numeric comparison; rows whose
					// detail ID is missing or unparsable get no failure entry.
					if (priceDetailId != 0L) {
						Map<String, Object> failItem = new HashMap<>(4);
						failItem.put(PARAM_PRICE_DETAIL_ID, priceDetailId);
						failItem.put("success", false);
						// String.valueOf turns a null exception message into the text "null"
						// instead of storing null.
						failItem.put("failReason", String.valueOf(e.getMessage()));
						allResults.put(priceDetailId, failItem);
					}
				}
			}
		}
		return allResults;
	}

	/**
	 * 对单批同实体的单据做重取价并返回结果
	 *
	 * @param entityNumber 实体编号（批内唯一）
	 * @param entityParams 本批次参数列表（均属于同一实体）
	 * @return 本批次的重取价结果 Map（key=priceDetailId）
	 */
	private Map<Long, Map<String, Object>> doPriceByEntity(
			String entityNumber, List<Map<String, Object>> entityParams) {
		// 1. 获取请求上下文
		ISMServiceContext serviceContext = ISMServiceContext.build();
		ISMRequestContext reqContext = ISMRequestContext.create();
		SettleBillMapCfg mapCfg = serviceContext.getMapCfg();
		// buildProfitBillModels fills this map in place rather than returning a new one, and the
		// emptiness check below reads the same map.
		Map<String, ProfitBillModel> profitBillModels = reqContext.getProfitBillModels();

		// 2. entryModel 索引：priceDetailId -> ProfitBillEntryModel
		Map<Long, ProfitBillEntryModel> entryModelByDetailId = new HashMap<>(entityParams.size());
		// 3. 通过 ProfitBillModelFactory 构造 ProfitBillModel 和 EntryModel
		buildProfitBillModels(entityNumber, entityParams, profitBillModels, entryModelByDetailId, mapCfg);
		// This is reached when every param lacked a required ID or the factory matched nothing;
		// those details then get no result entries, only this log line.
		if (profitBillModels.isEmpty()) {
			log.info("利润中心重取价，没有有效的取价数据，entityNumber=" + entityNumber);
			return Collections.emptyMap();
		}
		// 4. 按供应侧单据实体加载供应侧虚拟单
		loadSupplyVirtualBills(entityParams, reqContext, mapCfg);
		// 5. 构建算价流水线并执行
		List<AbstractSettleAction> actions = SettleActionFactory.buildProfitRePricingActions();
		for (AbstractSettleAction action : actions) {
			action.setReqContext(reqContext);
			action.setServiceContext(serviceContext);
			// Actions run in list order, each with both contexts set first; an exception here
			// stops the remaining actions and is caught per group in batchRePrice.
			action.action();
		}
		// 6. 收集并返回结果
		return extractResults(entityParams, entryModelByDetailId);
	}

	/**
	 * 通过 ProfitBillModelFactory 构造 ProfitBillModel 和 EntryModel
	 *
	 * @param entityNumber       实体编号
	 * @param entityParams       本批次参数列表
	 * @param profitBillModels   请求级模型容器（writable）
	 * @param entryModelByDetailId  输出参数：priceDetailId -> ProfitBillEntryModel
	 * @param mapCfg             结算字段映射配置
	 */
	private void buildProfitBillModels(
			String entityNumber,
			List<Map<String, Object>> entityParams,
			Map<String, ProfitBillModel> profitBillModels,
			Map<Long, ProfitBillEntryModel> entryModelByDetailId,
			SettleBillMapCfg mapCfg) {

		// 1. 查利润中心字段映射（pca_profitmapping），获取供应/需求利润中心的字段 key
		String supProfitKey = "";
		// When no enabled mapping exists, or a mapped key is null, both keys stay empty strings,
		// so the factory never receives null.
		String demProfitKey = "";
		DynamicObject mappingObj = getJudgeConfig(entityNumber);
		if (mappingObj != null) {
			supProfitKey = mappingObj.getString("profitcenterkey");
			demProfitKey = mappingObj.getString("cpprofitcenterkey");
			if (supProfitKey == null) supProfitKey = "";
			if (demProfitKey == null) demProfitKey = "";
		}

		// 2. 创建 ProfitBillModelFactory
		ProfitBillModelFactory factory = ProfitBillModelFactory.create(
				entityNumber, supProfitKey, demProfitKey, mapCfg);

		// 3. 组装查询参数，同时建立 (srcEntryId, supplyProfit, demandProfit) -> priceDetailId 的索引，
		//    用于后续从 factory 结果中定位分录
		List<Map<String, Long>> profitPairs = new ArrayList<>(entityParams.size());
		// 查询键 -> priceDetailId
		Map<String, Long> lookupToDetailId = new HashMap<>(entityParams.size());
		for (Map<String, Object> param : entityParams) {
			Long priceDetailId = toLong(param.get(PARAM_PRICE_DETAIL_ID));
			Long srcId = toLong(param.get(PARAM_SRC_ID));
			Long srcEntryId = toLong(param.get(PARAM_SRC_ENTRY_ID));
			Long supplyProfit = toLong(param.get(PARAM_SUPPLY_PROFIT));
			Long demandProfit = toLong(param.get(PARAM_DEMAND_PROFIT));
			Long supplyEntryId = toLong(param.get(PARAM_SUPPLY_ENTRY_ID));
			Long demandEntryId = toLong(param.get(PARAM_DEMAND_ENTRY_ID));
			// Detail ID, source bill ID, source entry ID and supply profit center are required;
			// demand profit center and both side entry IDs may be 0 and are passed on as 0.
			if (priceDetailId == 0L || srcId == 0L
					|| srcEntryId == 0L || supplyProfit == 0L) {
				// 必填参数缺失，跳过
				continue;
			}
			// These keys are the pair format handed to factory.queryByProfitPair; "entryId" is the
			// source entry ID used again below for matching.
			Map<String, Long> pair = new HashMap<>(8);
			pair.put("entryId", srcEntryId);       // 源单分录ID
			pair.put("billId", srcId);              // 源单ID
			pair.put("supplyProfit", supplyProfit);  // 供应利润中心ID
			pair.put("demandProfit", demandProfit);  // 需求利润中心ID
			// 供应侧/需求侧分录ID
			pair.put("supplyEntryId", supplyEntryId);
			pair.put("demandEntryId", demandEntryId);
			profitPairs.add(pair);
			// 查询键 -> priceDetailId
			String lookupKey = srcEntryId + "_" + supplyProfit + "_" + demandProfit;
			// For example, source entry 101, supply profit 5 and demand profit 0 give "101_5_0". A
			// later param with the same triple overwrites the earlier detail ID, so only the last
			// one can be matched and the earlier one comes out as a failure.
			lookupToDetailId.put(lookupKey, priceDetailId);
		}
		// All params were invalid, so no query runs and the caller sees an empty model map.
		if (profitPairs.isEmpty()) {
			return;
		}

		// 4. 批量查询 ProfitBillModel 并合并到请求级模型容器
		CreateProfitBillResult queryResult = factory.queryByProfitPair(profitPairs);
		Map<String, ProfitBillModel> factoryModels = queryResult.getModels();
		// Factory models are merged by key into the request-level map, replacing any model already
		// stored under the same key.
		profitBillModels.putAll(factoryModels);

		// 5. 用 entryId_supProfit_demProfit 定位分录，建立 priceDetailId -> EntryModel 逆向索引
		for (ProfitBillModel billModel : factoryModels.values()) {
			long supProfit = billModel.getSupplierProfit();
			long demProfit = billModel.getDemandProfit();
			for (ProfitBillEntryModel entry : billModel.getEntries()) {
				// The key is rebuilt from the entry ID and the bill's own supplier and demand
				// profit centers, so an entry matches only if all three equal the param's values;
				// unmatched entries are skipped and their detail IDs later become failures in
				// extractResults.
				String lookupKey = entry.getId() + "_" + supProfit + "_" + demProfit;
				Long priceDetailId = lookupToDetailId.get(lookupKey);
				if (priceDetailId != null) {
					entryModelByDetailId.put(priceDetailId, entry);
				}
			}
		}
	}

	/**
	 * 查询启用的利润中心字段映射配置（pca_profitmapping）
	 * <p>
	 * 取 profitcenterkey 和 cpprofitcenterkey，供 ProfitBillModelFactory 使用。
	 * </p>
	 *
	 * @param billTypes 单据实体编号
	 * @return DynamicObject 映射配置记录，不存在则返回 null
	 */
	private static DynamicObject getJudgeConfig(String billTypes) {
		// Only enabled mapping rows whose bill equals the entity number are considered.
		QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
		filter.and("bill", "=", billTypes);
		DynamicObjectCollection judgements = QueryServiceHelper.query(
				"pca_profitmapping",
				"id, profitcenterkey, cpprofitcenterkey",
				filter.toArray());

		if (judgements == null || judgements.isEmpty()) {
			return null;
		}
		// If several enabled rows match, the first returned row is used; this query sets no order.
		return judgements.get(0);
	}

	/**
	 * 加载供应侧虚拟单到 reqContext
	 * <p>
	 * 按参数中的供应侧单据实体分组加载单据，
	 * 复用 {@link SettleBillMapCfg} 中的字段映射配置。
	 * </p>
	 *
	 * @param params       参数列表
	 * @param reqContext   请求上下文
	 * @param mapCfg       结算字段映射配置
	 */
	private void loadSupplyVirtualBills(
			List<Map<String, Object>> params, ISMRequestContext reqContext, SettleBillMapCfg mapCfg) {

		// 1. 提取需要查询的供应侧单据ID，按供应侧实体分组
		Map<String, Set<Long>> billIdsByEntity = new HashMap<>(4);
		for (Map<String, Object> param : params) {
			Long supplyBillId = toLong(param.get(PARAM_SUPPLY_BILL_ID));
			String supplyBillEntity = (String) param.get(PARAM_SUPPLY_BILL_ENTITY);
			// Rows without a supplier bill ID or entity are skipped here without failing; they
			// still take part in pricing through the profit models.
			if (supplyBillId == 0L || supplyBillEntity == null || supplyBillEntity.isEmpty()) {
				continue;
			}
			// The set removes duplicate bill IDs, so a bill shared by many details is loaded once
			// per entity.
			billIdsByEntity.computeIfAbsent(supplyBillEntity, k -> new HashSet<>()).add(supplyBillId);
		}
		if (billIdsByEntity.isEmpty()) {
			return;
		}
		// 2. 逐实体加载供应侧虚拟单
		for (Map.Entry<String, Set<Long>> entry : billIdsByEntity.entrySet()) {
			String supBillEntity = entry.getKey();
			Set<Long> supplyBillIds = entry.getValue();
			// The entry collection key comes from the mapping config and falls back to "billentry"
			// when none is configured.
			String supBillEntry = mapCfg.getFieldKey(supBillEntity, "billentry");
			if (supBillEntry == null) {
				supBillEntry = "billentry";
			}
			// 根据供应单实体构建查询字段
			Set<String> selectFields = getQueryFields(mapCfg, supBillEntry, supBillEntity);
			String selectFieldStr = CommonUtils.transToStr(selectFields);
			QFilter filter = new QFilter("id", "in", supplyBillIds);
			DynamicObject[] supBillObjs = BusinessDataServiceHelper.load(
					supBillEntity, selectFieldStr, filter.toArray());
			// When none of the IDs load, this entity is skipped and no supplier bills are added
			// for it.
			if (supBillObjs == null || supBillObjs.length == 0) {
				continue;
			}
			// 构建供应侧虚拟单 Model 并加入 reqContext
			for (DynamicObject supBillObj : supBillObjs) {
				SettleBillModel supBillModel = SettleBillModel.build(supBillObj, mapCfg);
				// Each loaded bill is wrapped as a couple with a null demand side and registered
				// in reqContext for the pipeline actions.
				CoupleSettleBillsModel coupleModel = CoupleSettleBillsModel.build(
						supBillModel, null);
				reqContext.addSupDemBillInfo(coupleModel);
			}
		}
	}

	/**
	 * 获取供应侧单据查询字段
	 * <p>
	 * 由 SettleBillMapCfg 中配置的单据字段映射，以及成本价服务返回的单据字段组装查询字段列表。
	 * </p>
	 *
	 * @param mapCfg       结算字段映射配置
	 * @param supBillEntry 供应侧单据分录字段名
	 * @param supBillEntity 供应侧单据实体标识
	 * @return 查询字段集合
	 */
	private static Set<String> getQueryFields(
			SettleBillMapCfg mapCfg, String supBillEntry, String supBillEntity) {
		Set<String> selectFields = new HashSet<>(16);
		selectFields.add("id");
		// The header ID and the entry ID are always selected, whatever the mapping config returns.
		selectFields.add(supBillEntry + ".id");

		// 加入所有配置字段的源单字段名（分录字段本身除外）
		Map<String, BillFieldInfo> supFieldInfoMap = mapCfg.getBillFieldInfoMap(supBillEntity);
		if (supFieldInfoMap != null) {
			for (Map.Entry<String, BillFieldInfo> fieldEntry : supFieldInfoMap.entrySet()) {
				String srcField = fieldEntry.getValue().getSrcBillFieldKey();
				// The mapped field equal to the entry key itself is left out; the entry is already
				// covered by its ".id" field above.
				if (!srcField.equals(supBillEntry)) {
					selectFields.add(srcField);
				}
			}
		}

		// 调用成本价服务，获取该单据实体需要的字段
		Set<String> entitySet = new HashSet<>(1);
		entitySet.add(supBillEntity);
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> costFieldMapping = (Map<String, Map<String, String>>)
				DispatchServiceHelper.invokeBizService("fi", "cal",
						"CalCostPriceService", "getBillFields", new Object[] { entitySet });

		// 按字段所属层级（单头或分录）加入查询字段
		if (costFieldMapping != null && costFieldMapping.containsKey(supBillEntity)) {
			Map<String, String> fieldMap = costFieldMapping.get(supBillEntity);
			if (fieldMap != null) {
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(supBillEntity);
				String entityName = dataEntityType.getName();
				for (String billFieldKey : fieldMap.values()) {
					// Keys the entity metadata does not know are skipped rather than passed to the
					// load query.
					IDataEntityProperty findProperty = dataEntityType.findProperty(billFieldKey);
					if (findProperty == null) {
						continue;
					}
					String parentKey = findProperty.getParent().getName();
					// For example, a field owned by the header is selected as "qty", one owned by
					// the entry as "billentry.qty"; fields of any other sub-entry are ignored.
					if (entityName.equals(parentKey)) {
						selectFields.add(billFieldKey);
					} else if (supBillEntry.equals(parentKey)) {
						selectFields.add(supBillEntry + "." + billFieldKey);
					}
				}
			}
		}
		return selectFields;
	}

	/**
	 * 从算价结果中提取每条明细的取价结果
	 *
	 * @param params               本批次参数列表
	 * @param entryModelByDetailId priceDetailId -> ProfitBillEntryModel 索引
	 * @return 重取价结果 Map（key=priceDetailId）
	 */
	private Map<Long, Map<String, Object>> extractResults(
			List<Map<String, Object>> params,
			Map<Long, ProfitBillEntryModel> entryModelByDetailId) {
		Map<Long, Map<String, Object>> results = new HashMap<>(params.size());
		for (Map<String, Object> param : params) {
			Long priceDetailId = toLong(param.get(PARAM_PRICE_DETAIL_ID));
			// Params without a detail ID cannot be keyed, so they produce no result.
			if (priceDetailId == 0L) {
				continue;
			}
			Map<String, Object> resultItem = new HashMap<>(16);
			resultItem.put(PARAM_PRICE_DETAIL_ID, priceDetailId);
			// 获取算价后的模型数据（未匹配到分录时按失败处理）
			ProfitBillEntryModel entryModel = entryModelByDetailId.get(priceDetailId);
			// An unmatched detail leaves every value in this chain null, which makes success false
			// and leads to the no-price-rule reason below.
			ProfitBillModel billModel = entryModel != null ? entryModel.getBillModel() : null;
			PricingInfo pricingInfo = entryModel != null ? entryModel.getPricingInfo() : null;
			SettlePricingInfo settleInfo = entryModel != null ? entryModel.getSettlePricingInfo() : null;
			DynamicObject priceRuleObj    = billModel != null ? billModel.getPriceRuleObj() : null;
			DynamicObject priceRuleEntryObj = entryModel != null ? entryModel.getPriceRuleEntryObj() : null;
			String priceSrc = entryModel != null ? entryModel.getSettlePriceSource() : null;
			// 判断是否成功：pricingInfo 和 settleInfo 均已赋值、结算价或含税结算价非空，且取价来源不是实际成本价
			boolean success = pricingInfo != null && settleInfo != null
					&& (settleInfo.getSettlePrice() != null
					|| settleInfo.getSettleTaxPrice() != null)
					&& !"acp".equals(priceSrc);
			// For example, settlePrice null, settleTaxPrice 12.5 and source "fixed" counts as
			// success, while source "acp" fails even when both prices are set.
			resultItem.put("success", success);
			resultItem.put("priceSrc", priceSrc);
			// A missing rule or rule entry is reported as ID 0L rather than null.
			resultItem.put("priceRuleId", priceRuleObj != null ? priceRuleObj.getPkValue() : 0L);
			resultItem.put("priceRuleEntryId", priceRuleEntryObj != null ? priceRuleEntryObj.getPkValue() : 0L);
			if (success) {
				// 结算属性
				resultItem.put("taxRate", settleInfo.getTaxrateId());
				resultItem.put("settleCurrency", settleInfo.getSettlecurrency());
				resultItem.put("exrateDate", settleInfo.getExrateDate());
				resultItem.put("settleUnit", settleInfo.getSettleUnitId());
				// 结算价和含税结算价
				resultItem.put("settlePrice", settleInfo.getSettlePrice());
				resultItem.put("settleTaxPrice", settleInfo.getSettleTaxPrice());
				// 计价币别
				resultItem.put("priceCurrency",pricingInfo.getPricingCurrency());
				// 计价单位
				resultItem.put("priceUnit", pricingInfo.getPricingUnit());
				// 单价和含税单价
				resultItem.put("price", pricingInfo.getPrice());
				resultItem.put("taxPrice", pricingInfo.getTaxPrice());
				// 附加费用参数
				BigDecimal addnRatio = priceRuleEntryObj != null
						? priceRuleEntryObj.getBigDecimal("addnratio") : BigDecimal.ZERO;
				BigDecimal addnFixedPrice = priceRuleEntryObj != null
						? priceRuleEntryObj.getBigDecimal("addnfixedprice") : BigDecimal.ZERO;
				resultItem.put("addnRatio", addnRatio);
				resultItem.put("addnFixedPrice", addnFixedPrice);
			} else {
				// 失败原因
				String failReason = entryModel != null ? entryModel.getFailReason() : null;
				if (priceRuleObj == null) {
					failReason = MServiceLang.noMatchedPriceRule();
				} else {
					if (priceRuleEntryObj == null) {
						failReason = MServiceLang.noMatchedPriceRuleEntry();
					}
					if ("acp".equals(priceSrc)) {
						failReason = ResManager.loadKDString("匹配取价来源为实际成本价，不能重新取价。",
								"ActualCostPriceNotAllowReprice", "scmc-ism-form", new Object[0]);
					}
				}
				// A null reason is sent as an empty string. This happens, for example, when rule
				// and rule entry both matched and the source is not "acp", but no settle price was
				// set and the entry recorded no reason.
				resultItem.put("failReason", failReason != null ? failReason : "");
			}
			results.put(priceDetailId, resultItem);
		}
		return results;
	}

	/**
	 * 将 Object 转换为 long，参数为 null 或非数字时返回 0
	 *
	 * @param value 待转换的值
	 * @return long 值，无效时返回 0
	 */
	private static long toLong(Object value) {
		// Examples: null gives 0, Integer 7 gives 7, Double 12.7 is truncated to 12, the string
		// "123" gives 123, and "12.5" or "abc" fail to parse and give 0.
		if (value == null) {
			return 0L;
		}
		if (value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
