/*
 * Runs the settlement pricing action chain on loaded bills and turns the outcome into one result
 * map per bill; nothing is saved. batchDoPricing collects bill ids and optional entry ids, calls
 * doBillPricing, then trims each bill's entry maps to the entries asked for. doBillPricing checks
 * the bill entity is mapped, loads the bills, marks missing ones as failed, and runs the actions
 * on a request context. buildResults then reads the coupled bill models, fail reasons and price
 * logs from that context. The two query methods only delegate to SettlePriceQueryHelper.
 */
package kd.scmc.ism.mservice.settlebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.action.SettleActionFactory;
import kd.scmc.ism.business.action.SettleActionProcessor;
import kd.scmc.ism.business.helper.SettlePriceQueryHelper;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.MServiceLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.mservice.api.SettlePriceRuleService;

/**
 * <p>SettlePriceRuleService接口实现：{@link SettlePriceRuleService}</p>
 * <p>
 * 单据取价按组织间结算取价规则执行（判定配置确定供需组织，匹配取价规则后取价、回写、重算），
 * 取价结果不保存，按单据返回：simpleInfo 为各分录的取价说明，detailBody 为各分录取价后的字段值，供调用方保存
 * </p>
 */
public class SettlePriceRuleServiceImpl implements SettlePriceRuleService {

	private static final Log log = LogFactory.getLog(SettlePriceRuleServiceImpl.class);

	/** 参数中的单据ID */
	private static final String PARAM_BILL_ID = "billId";
	/** 参数中的分录ID */
	private static final String PARAM_ENTRY_ID = "entryId";

	/** 取价后返回的分录字段（结算单据映射的模型字段） */
	private static final String[] RESULT_FIELDS = { "price", "priceandtax", "taxrate" };

	/**
	 * 按单据、分录批量取价；参数每行为 {billId, entryId}，未给分录时返回单据的全部分录
	 */
	@Override
	public Map<Long, Map<String, Object>> batchDoPricing(String allowedEntity, List<Map<String, Long>> settleIds) {
		log.info("组织间结算取价服务：batchDoPricing【" + allowedEntity + "】" + settleIds);
		// A blank entity or an empty request gives an empty map, with no fail entries.
		if (StringUtils.isBlank(allowedEntity) || CommonUtils.collectionIsEmpty(settleIds)) {
			return new HashMap<>();
		}
		// The LinkedHashSet drops duplicate bill ids and keeps request order, so each bill is
		// priced once. For example, rows {1,10}, {1,11} and {2,null} give bills [1,2] and entry
		// ids {1:[10,11]}.
		Set<Long> billIds = new LinkedHashSet<>(settleIds.size());
		Map<Long, Set<Long>> billEntryIds = new HashMap<>(settleIds.size());
		for (Map<String, Long> settleId : settleIds) {
			Long billId = settleId.get(PARAM_BILL_ID);
			// A row without a usable bill id is skipped and gets no result.
			if (CommonUtils.idIsNull(billId)) {
				continue;
			}
			billIds.add(billId);
			Long entryId = settleId.get(PARAM_ENTRY_ID);
			// A row without an entry id adds nothing, so bill 2 in the example keeps all its
			// entries. A bill listed once with an entry id and once without is still trimmed to
			// the listed entries.
			if (CommonUtils.idIsNotNull(entryId)) {
				CommonUtils.mapGetSetValue(billEntryIds, billId).add(entryId);
			}
		}
		Map<Long, Map<String, Object>> results = doBillPricing(allowedEntity, new ArrayList<>(billIds));
		// Bills requested with entry ids only report those entries.
		for (Map.Entry<Long, Set<Long>> entryIds : billEntryIds.entrySet()) {
			// A failed bill built by buildFailResult has empty maps, so trimming them changes
			// nothing; a bill with no result at all is skipped.
			Map<String, Object> billResult = results.get(entryIds.getKey());
			if (billResult == null) {
				continue;
			}
			((Map<?, ?>) billResult.get("simpleInfo")).keySet().retainAll(entryIds.getValue());
			((Map<?, ?>) billResult.get("detailBody")).keySet().retainAll(entryIds.getValue());
		}
		// success and failReason still describe the whole bill, including the entries trimmed away
		// above.
		return results;
	}

	/**
	 * 对单据执行取价，返回 单据ID -> {success, failReason, simpleInfo, detailBody}
	 */
	@Override
	public Map<Long, Map<String, Object>> doBillPricing(String billEntity, List<Long> substance) {
		log.info("组织间结算取价服务：doBillPricing【" + billEntity + "】" + substance);
		Map<Long, Map<String, Object>> results = new HashMap<>(16);
		// A blank entity or no ids gives an empty map.
		if (StringUtils.isBlank(billEntity) || CommonUtils.collectionIsEmpty(substance)) {
			return results;
		}
		// A new service context is built on every call, and its mapping configuration decides
		// which bill entities can be priced.
		ISMServiceContext serviceContext = ISMServiceContext.build();
		SettleBillMapCfg mapCfg = serviceContext.getMapCfg();
		// An unmapped entity fails every requested id with the same reason and loads nothing.
		if (!mapCfg.isContain(billEntity)) {
			for (Long billId : substance) {
				results.put(billId, buildFailResult(MServiceLang.billNotConfigMapping(billEntity)));
			}
			return results;
		}
		// The loaded ids are compared with the requested ones below, so a requested id with no
		// loaded bill gets a billNotExist failure.
		DynamicObject[] bills = BusinessDataServiceHelper.load(substance.toArray(new Object[substance.size()]),
				EntityMetadataCache.getDataEntityType(billEntity));
		List<SettleBillModel> billModels = new ArrayList<>(bills.length);
		Set<Long> loadedIds = new LinkedHashSet<>(bills.length);
		for (DynamicObject bill : bills) {
			// Each bill is wrapped in a model built with the mapping configuration, which the
			// pricing actions work on.
			SettleBillModel billModel = SettleBillModel.build(bill, mapCfg);
			billModels.add(billModel);
			loadedIds.add(billModel.getId());
		}
		for (Long billId : substance) {
			if (!loadedIds.contains(billId)) {
				results.put(billId, buildFailResult(MServiceLang.billNotExist(String.valueOf(billId))));
			}
		}
		// When no bill was loaded, the action chain is not run.
		if (billModels.isEmpty()) {
			return results;
		}
		// The request context carries the models through the pricing actions and collects their
		// outcome; buildResults reads it only after doProcess returns.
		ISMRequestContext reqContext = ISMRequestContext.create(billModels);
		SettleActionProcessor.build(SettleActionFactory.buildBillPricingActions(), serviceContext)
				.doProcess(reqContext);
		// The ids added here are loaded ones, so they never overwrite the billNotExist entries
		// added above.
		results.putAll(buildResults(reqContext, billModels));
		return results;
	}

	/**
	 * Builds one result per loaded bill: {success, failReason, simpleInfo keyed by entry id,
	 * detailBody keyed by entry id}.
	 */
	private Map<Long, Map<String, Object>> buildResults(ISMRequestContext reqContext,
			List<SettleBillModel> billModels) {
		// Coupled models are indexed by their source bill id. A bill with no coupled model fails
		// with whatever reason the actions recorded, which may be empty.
		Map<Long, CoupleSettleBillsModel> cpModels = new HashMap<>(billModels.size());
		for (CoupleSettleBillsModel cpModel : reqContext.getSupDemBillInfos()) {
			cpModels.put(cpModel.getSrcBillModel().getId(), cpModel);
		}
		Map<Long, String> failReasons = reqContext.getOperResult().getFailReasons();
		// These are the price logs keyed by coupled entry id; they are used only to explain
		// entries that lack a usable settle pricing result.
		Map<Long, List<String>> priceLogs = reqContext.getPricingLogHandler().getTypeLogHandler("price")
				.getLogInfos();
		Map<Long, Map<String, Object>> results = new HashMap<>(billModels.size());
		for (SettleBillModel billModel : billModels) {
			long billId = billModel.getId();
			CoupleSettleBillsModel cpModel = cpModels.get(billId);
			String failReason = failReasons.get(billId);
			if (cpModel == null) {
				results.put(billId, buildFailResult(failReason));
				continue;
			}
			Map<Long, String> simpleInfo = new HashMap<>(16);
			Map<Long, Map<String, Object>> detailBody = new HashMap<>(16);
			// A bill starts as successful only if it has no bill-level fail reason, and then every
			// entry must succeed too. For example, two entries with one failing give success false
			// and an empty failReason.
			boolean success = StringUtils.isEmpty(failReason);
			for (CoupleSettleBillEntriesModel cpEntry : cpModel.getEntries()) {
				SettlePricingInfo settlePricingInfo = cpEntry.getSettlePricingInfo();
				// An entry succeeds only when both the pricing info and a successful settle
				// pricing info are present.
				boolean entrySuccess = cpEntry.getPricingInfo() != null && settlePricingInfo != null
						&& settlePricingInfo.isSuccess();
				String entryInfo;
				if (entrySuccess) {
					entryInfo = "";
				} else if (settlePricingInfo != null && !settlePricingInfo.isSuccess()) {
					entryInfo = settlePricingInfo.getFailReason();
				} else {
					List<String> logInfos = priceLogs.get(cpEntry.getId());
					// Logs ["a","b"] give "a;b".
					entryInfo = logInfos == null ? MServiceLang.noMatchedPriceRuleEntry() : String.join(";", logInfos);
				}
				success = success && entrySuccess;
				// One coupled entry can stand for several bill entries; each gets the same info
				// text under its own entry id.
				for (SettleBillEntryModel entryModel : cpEntry.getModels()) {
					simpleInfo.put(entryModel.getId(), entryInfo);
					// A failed entry appears only in simpleInfo, never in detailBody.
					if (entrySuccess) {
						detailBody.put(entryModel.getId(), buildEntryDetail(cpModel, cpEntry, entryModel));
					}
				}
			}
			Map<String, Object> billResult = new HashMap<>(8);
			billResult.put("success", success);
			// failReason is never null in a result; a bill with no reason gets empty text.
			billResult.put("failReason", failReason == null ? "" : failReason);
			billResult.put("simpleInfo", simpleInfo);
			billResult.put("detailBody", detailBody);
			results.put(billId, billResult);
		}
		return results;
	}

	/**
	 * Collects what the caller saves for one priced entry: the mapped price fields read back from
	 * the entry model after pricing, plus ids and settle values from the pricing infos. It is
	 * called only for successful entries, so both pricing infos are non-null here.
	 */
	private Map<String, Object> buildEntryDetail(CoupleSettleBillsModel cpModel, CoupleSettleBillEntriesModel cpEntry,
			SettleBillEntryModel entryModel) {
		Map<String, Object> detail = new HashMap<>(16);
		// price, priceandtax and taxrate are read as the actions left them on the entry model.
		for (String field : RESULT_FIELDS) {
			detail.put(field, entryModel.getValue(field));
		}
		// The tax rate object is reduced to its primary key, and the cast expects the field to
		// hold a DynamicObject.
		detail.put("taxrateid", DynamicObjectUtil.getPkValue((DynamicObject) entryModel.getValue("taxrateid")));
		detail.put("settlecurrency", cpEntry.getSettlePricingInfo().getSettlecurrency());
		detail.put("exratedate", cpEntry.getSettlePricingInfo().getExrateDate());
		detail.put("settleprice", cpEntry.getSettlePricingInfo().getSettlePrice());
		detail.put("settletaxprice", cpEntry.getSettlePricingInfo().getSettleTaxPrice());
		// The price rule and its rule entry are also returned as primary keys, not objects.
		detail.put("pricerule", DynamicObjectUtil.getPkValue(cpModel.getPriceRuleObj()));
		detail.put("priceruleentry", DynamicObjectUtil.getPkValue(cpEntry.getPriceRuleEntryObj()));
		detail.put("settlepricesrc", cpEntry.getPricingInfo().getSettleSource());
		return detail;
	}

	/**
	 * Has the same keys as a normal result, with empty maps, so callers can read every result the
	 * same way.
	 */
	private Map<String, Object> buildFailResult(String failReason) {
		Map<String, Object> result = new HashMap<>(8);
		result.put("success", false);
		result.put("failReason", failReason == null ? "" : failReason);
		result.put("simpleInfo", new HashMap<Long, String>(0));
		result.put("detailBody", new HashMap<Long, Map<String, Object>>(0));
		return result;
	}

	/**
	 * 按取价明细查询取价结果（源单分录或供需结算单分录）
	 */
	@Override
	public Map<Object, List<Object>> getPriceInfoByCal(List<Map<String, Object>> paramlist, String billEntity) {
		// Only delegates; the query runs in SettlePriceQueryHelper.
		return SettlePriceQueryHelper.getPriceInfoByCal(paramlist, billEntity);
	}

	/**
	 * 按上游单据的取价明细查询取价结果，结果按当前单据分录返回
	 */
	@Override
	public Map<Object, List<Object>> getChargeAgainstPriceInfoByCal(List<Map<String, Object>> paramlist,
			String billEntity) {
		// Only delegates, to the charge-against variant of the query helper.
		return SettlePriceQueryHelper.getChargePriceInfoByCal(paramlist, billEntity);
	}
}
