/*
 * Re-matches inter-organisation settlement price rules for paired bills flagged for repricing.
 * preLoadData runs first. It collects supplier and demand orgs, preloads main bills, and gathers
 * rules already on the bills, loading candidate rules only if some bill has none. It then feeds
 * all rule entries into the entry engine and builds grouping data. doMatchPriceRule then uses both
 * engines: it matches a header rule where one is missing, and a rule entry for each entry that
 * needs repricing. Bills not flagged for repricing are skipped in both passes.
 */
package kd.scmc.ism.business.action.impl.pricing.re;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.action.impl.pricing.PriceRuleMatchAction;
import kd.scmc.ism.common.model.assist.MainBillAssistant;
import kd.scmc.ism.common.model.assist.OrgAssistant;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.group.rel.collect.DataGroupCollector;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.loader.impl.EntryDataLoader;
import kd.scmc.ism.model.match.unit.impl.PriceRuleEntryMatchUnit;
import kd.scmc.ism.model.match.unit.impl.PriceRuleMatchUnit;

public class PriceRuleReMatchAction extends PriceRuleMatchAction {

	@Override
	protected void doAction() {
		// 预先加载
		preLoadData();
		// 行匹配规则
		doMatchPriceRule();
	}

	/**
	 * Only bills needing repricing add org ids and main-bill preloads. Rules already attached to a
	 * bill are deduplicated by id in priceRuleObjs.
	 */
	private void preLoadData() {
		OrgAssistant orgAssistant = getServiceContext().getOrgAssistant();
		MainBillAssistant billAssistant = getServiceContext().getBillAssistant();

		Map<Long, DynamicObject> priceRuleObjs = new HashMap<>(16);
		List<CoupleSettleBillsModel> billInfos = getReqContext().getSupDemBillInfos();
		Set<Long> supplierIds = new HashSet<>(billInfos.size());
		Set<Long> demandIds = new HashSet<>(billInfos.size());
		Set<Long> priceRuleIds = new HashSet<>(billInfos.size());
		// This flag is set when at least one bill has no rule yet. In that case rules must be
		// loaded from the database as well.
		boolean isLoadPriceRule = false;
		for (CoupleSettleBillsModel cpModel : billInfos) {
			// 预加载匹配所需的基础数据
			if (!cpModel.isNeedReprice()) {
				continue;
			}
			supplierIds.add(cpModel.getSupplierId());
			demandIds.add(cpModel.getDemandId());

			String billentity = (String) cpModel.getValue("mainbillentity");
			Long billId = (Long) cpModel.getValue("mainbillid");
			billAssistant.preLoadData(billentity, billId);

			DynamicObject priceRuleObj = cpModel.getPriceRuleObj();
			// The rule referenced by the bill's settlement relation is added by id, so it can be
			// loaded even if its supplier and demand do not match.
			if (priceRuleObj == null) {
				isLoadPriceRule = true;
				DynamicObject entrySettleRelation = cpModel.getEntrySettleRelation();
				if (entrySettleRelation != null) {
					Long priceRuleId = DynamicObjectUtil
							.getPkValue(entrySettleRelation.getDynamicObject("interorgsettlerule"));
					priceRuleIds.add(priceRuleId);
				}
			} else {
				priceRuleObjs.put(priceRuleObj.getLong("id"), priceRuleObj);
			}
		}
		orgAssistant.preLoadDatas(supplierIds);
		orgAssistant.preLoadDatas(demandIds);

		// The list combines rules already attached to bills with any newly loaded ones. Newly
		// loaded rules also go into the header engine through getPrEngine.
		List<DynamicObject> priceRuleObjsList = new ArrayList<>(16);
		priceRuleObjsList.addAll(priceRuleObjs.values());
		if (isLoadPriceRule) {
			Collection<DynamicObject> dataInfo = doPriceRuleLoad(supplierIds, demandIds, priceRuleIds);
			priceRuleObjsList.addAll(dataInfo);
			getPrEngine().loadObjs(dataInfo);
		}

		// 加载所有规则的分录数据
		doPriceRuleLoadAndInitGroupInfo(priceRuleObjsList);

	}

	/**
	 * 加载行匹配规则数据
	 */
	private Collection<DynamicObject> doPriceRuleLoad(Set<Long> supplierIds, Set<Long> demandIds,
			Set<Long> priceRuleIds) {

		// Id 0 is added to both sets, so rules whose supplier or demand field is 0 also pass the
		// filter. This changes the caller's sets after they were handed to orgAssistant.
		demandIds.add(0L);
		supplierIds.add(0L);
		QFilter idQFilter = new QFilter("id", "in", priceRuleIds);

		QFilter supDmdFilter = new QFilter("supplier", "in", supplierIds).and("demand", "in", demandIds);

		QFilter commonQFilter = new QFilter("enable", "=", Boolean.TRUE);

		// The filter is (id in the relation rule ids OR supplier and demand both match) AND
		// enabled.
		QFilter[] filters = { idQFilter.or(supDmdFilter), commonQFilter };

		Map<Object, DynamicObject> priceRules = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlerule",
				filters);
		// If no rule is found, pricing is marked failed and an empty set is returned. Only rules
		// already attached to bills then go on to entry loading.
		if (priceRules.isEmpty()) {
			markPricingFail();
			return Collections.emptySet();
		}
		return priceRules.values();
	}

	private void doPriceRuleLoadAndInitGroupInfo(Collection<DynamicObject> priceRuleObjs) {
		// 加载所有规则的分录数据
		Collection<DynamicObject> priceRuleEntries = EntryDataLoader.build(priceRuleObjs).getObjects();

		// 行数据加载至匹配引擎
		getPreEngine().loadObjs(priceRuleEntries);

		List<CoupleSettleBillsModel> billInfos = getReqContext().getSupDemBillInfos();
		List<SettleBillModel> models = new ArrayList<>(16);
		// The source bill and all bills from getModels are collected for every paired bill,
		// including those not needing repricing, for the group collector.
		for (CoupleSettleBillsModel cpModel : billInfos) {
			models.addAll(cpModel.getModels());
			models.add(cpModel.getSrcBillModel());
		}
		DataGroupCollector collector = DataGroupCollector.create(getServiceContext().getMatchCfg(),
				getServiceContext().getCtrlInfos());
		collector.collect((Collection) models, priceRuleObjs);
		getServiceContext().getClassfier().loadCollectData(collector);
	}

	/**
	 * 执行表头匹配处理
	 */
	private void doMatchPriceRule() {
		List<CoupleSettleBillsModel> billInfos = getReqContext().getSupDemBillInfos();
		for (CoupleSettleBillsModel cpModel : billInfos) {
			if (!cpModel.isNeedReprice()) {
				continue;
			}
			DynamicObject entrySettleRelation = cpModel.getEntrySettleRelation();

			// A bill without a settlement relation uses match type "0".
			String matchType = null;
			if (entrySettleRelation != null) {
				matchType = entrySettleRelation.getString("pricematchtype");
			} else {
				matchType = "0";
			}
			DynamicObject priceRuleObj = cpModel.getPriceRuleObj();
			// A header rule is matched only when the bill has none. The relation's rule id,
			// supplier and demand narrow the match. A miss skips the bill, so none of its entries
			// are matched either.
			if (priceRuleObj == null) {
				MatchArgs prArgs = MatchArgs.buildMatch(getMatchBillModel(cpModel, matchType));
				if (entrySettleRelation != null) {
					Long priceRuleId = DynamicObjectUtil
							.getPkValue(entrySettleRelation.getDynamicObject("interorgsettlerule"));
					prArgs.setResultId(priceRuleId);
				}
				prArgs.putAddtionInfo("supplier", cpModel.getSupplierId());
				prArgs.putAddtionInfo("demand", cpModel.getDemandId());
				MatchResult<PriceRuleMatchUnit> prMatchResult = getPrEngine().doMatch(prArgs);
				if (!prMatchResult.isMatch()) {
					continue;
				}
				priceRuleObj = prMatchResult.getMatchedUnit().getResultObject();
				cpModel.setPriceRuleObj(priceRuleObj);
			}
			Long pkValue = DynamicObjectUtil.getPkValue(priceRuleObj);

			List<CoupleSettleBillEntriesModel> entries = cpModel.getEntries();
			for (CoupleSettleBillEntriesModel cpEntryModel : entries) {
				// Only entries that take part in pricing and need repricing are matched.
				if (!cpEntryModel.isPricing() || !cpEntryModel.isNeedReprice()) {
					continue;
				}
				MatchArgs preArgs = MatchArgs.buildMatch(getMatchBillModel(cpEntryModel, matchType));
				// Passing the header rule's id keeps the entry match within that rule's entries.
				preArgs.putAddtionInfo("id", pkValue);
				MatchResult<PriceRuleEntryMatchUnit> preMatchResult = getPreEngine().doMatch(preArgs);
				if (!preMatchResult.isMatch()) {
					continue;
				}
				cpEntryModel.setPriceRuleEntryObj(preMatchResult.getMatchedUnit().getResultObject());
			}
		}
	}

}
