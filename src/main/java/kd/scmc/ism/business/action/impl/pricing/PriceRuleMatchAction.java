/*
 * Matches each supplier–demand bill pair in the request to an enabled inter-org settle rule, then
 * matches each pricing entry of that pair to an entry of the same rule. doAction runs three steps
 * in order: preLoadData gathers org ids, rule ids and main bill keys and loads candidate rules
 * into two lazily built engines; initGroupInfo passes the bill models and loaded rules to a
 * DataGroupCollector for the classifier; doMatchPriceRule runs the matches. The header engine must
 * be loaded before initGroupInfo reads its objects. Pricing is marked failed when no rule loads or
 * when no pair matches.
 */
package kd.scmc.ism.business.action.impl.pricing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.model.assist.MainBillAssistant;
import kd.scmc.ism.common.model.assist.OrgAssistant;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.bill.impl.AbstractCoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.AbstractSettleBillModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.group.rel.collect.DataGroupCollector;
import kd.scmc.ism.model.match.engine.impl.PriceRuleEntryMatchEngine;
import kd.scmc.ism.model.match.engine.impl.PriceRuleMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.loader.impl.EntryDataLoader;
import kd.scmc.ism.model.match.unit.impl.PriceRuleEntryMatchUnit;
import kd.scmc.ism.model.match.unit.impl.PriceRuleMatchUnit;

/**
 * <p>定价环节下执行匹配价格规则的Action</p>
 */
public class PriceRuleMatchAction extends AbstractPricingAction{
	
	/**
	 * Header-rule engine, built on the first getPrEngine call, loaded once in doPriceRuleLoad and
	 * reused for every pair's match.
	 */
	private PriceRuleMatchEngine prEngine;
	/**
	 * Entry-rule engine, built lazily with the service context and loaded with the entry rows of
	 * the same rules.
	 */
	private PriceRuleEntryMatchEngine preEngine;
	
	@Override
	protected void doAction() {
		preLoadData();
		// preLoadData marks pricing failed when no rule is found, so grouping and matching run
		// only when rules were loaded.
		if (!isPricingFail()) {
			initGroupInfo();
			doMatchPriceRule();
		}
	}

	private void preLoadData() {
		OrgAssistant orgAssistant = this.getServiceContext().getOrgAssistant();
		MainBillAssistant billAssistant = this.getServiceContext().getBillAssistant();
		List<CoupleSettleBillsModel> billInfos = this.getReqContext().getSupDemBillInfos();
		// Sets drop duplicate ids when several pairs share an org or rule, so each id is preloaded
		// or queried once.
		Set<Long> supplierIds = new HashSet<Long>(billInfos.size());
		Set<Long> demandIds = new HashSet<Long>(billInfos.size());
		Set<Long> priceRuleIds = new HashSet<Long>(billInfos.size());
		for (CoupleSettleBillsModel cpModel : billInfos) {
			supplierIds.add(cpModel.getSupplierId());
			demandIds.add(cpModel.getDemandId());
			DynamicObject entrySettleRelation = cpModel.getEntrySettleRelation();
			// Pairs without an entry settle relation add no rule id; their rules can still be
			// found through the supplier and demand filter.
			if (entrySettleRelation != null) {
				Long priceRuleId = DynamicObjectUtil.getPkValue(entrySettleRelation.getDynamicObject("interorgsettlerule"));
				priceRuleIds.add(priceRuleId);
			}
			// 预加载主单据数据
			String billentity = (String) cpModel.getValue("mainbillentity");
			Long billId = (Long) cpModel.getValue("mainbillid");
			billAssistant.preLoadData(billentity, billId);
		}
		// Orgs are preloaded before doPriceRuleLoad adds 0 to these same sets, so id 0 is never
		// preloaded as an org.
		orgAssistant.preLoadDatas(supplierIds);
		orgAssistant.preLoadDatas(demandIds);
		this.doPriceRuleLoad(supplierIds, demandIds, priceRuleIds);
	}

	private void doPriceRuleLoad(Set<Long> supplierIds, Set<Long> demandIds, Set<Long> priceRuleIds) {
		// Adding 0 lets the filter also return rules whose supplier or demand is 0; example:
		// supplier ids {100} become {100, 0}, so a rule with supplier 0 and demand 200 loads for a
		// pair with demand 200.
		demandIds.add(0L);
		supplierIds.add(0L);
		QFilter idQFilter = new QFilter("id","in",priceRuleIds);
		QFilter supDmdFilter = new QFilter("supplier","in",supplierIds)
				.and("demand","in",demandIds);
		QFilter commonQFilter = new QFilter("enable","=",true);
		// Array filters are ANDed: a rule loads only if enabled and either its id comes from a
		// pair's relation or both its supplier and demand fall in the sets.
		QFilter[] filters = new QFilter[] {idQFilter.or(supDmdFilter),commonQFilter};
        Map<Object, DynamicObject> priceRules = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlerule", filters);
        if(priceRules.isEmpty()) {
        	this.markPricingFail();
		}else {
			getPrEngine().loadObjs(priceRules.values());
			Collection<DynamicObject> priceRuleEntries = EntryDataLoader.build(priceRules.values()).getObjects();
			getPreEngine().loadObjs(priceRuleEntries);
		}
	}
	
	private void initGroupInfo() {
		List<CoupleSettleBillsModel> billInfos = this.getReqContext().getSupDemBillInfos();
		List<SettleBillModel> models = new ArrayList<SettleBillModel>(16);
		for(CoupleSettleBillsModel cpModel : billInfos) {
			// Each pair's own models plus its source bill model are grouped, covering every bill
			// getMatchBillModel can pick.
			models.addAll(cpModel.getModels());
			models.add(cpModel.getSrcBillModel());
		}
		DataGroupCollector collector = DataGroupCollector.create(this.getServiceContext().getMatchCfg(), this.getServiceContext().getCtrlInfos());
		collector.collect((Collection) models,getPrEngine().getAllObjs());
		this.getServiceContext().getClassfier().loadCollectData(collector);
	}

	/**
	 * 执行结算价格匹配
	 */
	private void doMatchPriceRule() {
		boolean isMatched = false;
		List<CoupleSettleBillsModel> billInfos = this.getReqContext().getSupDemBillInfos();
		for(CoupleSettleBillsModel cpModel : billInfos) {
			DynamicObject entrySettleRelation= cpModel.getEntrySettleRelation();
			// Without a settle relation the expected rule id stays 0 and matchType is chosen by
			// which bills exist; example: no supplier bill but a demand bill gives 2, so the
			// demand bill is matched.
			Long priceRuleId = 0L;
			String matchType = null;
			if(entrySettleRelation != null) {
                priceRuleId = DynamicObjectUtil.getPkValue(entrySettleRelation.getDynamicObject("interorgsettlerule"));
				matchType = entrySettleRelation.getString("pricematchtype");
			}else {
				if(cpModel.getSupBillModel() != null) { // 供方单据优先
					matchType = "1";
				}else if(cpModel.getDemBillModel() != null){// 供方单据为空时取需方单据
					matchType = "2";
				}else {
					matchType = "0";
				}
			}
			MatchArgs prArgs = MatchArgs.buildMatch(getMatchBillModel(cpModel, matchType));
			prArgs.setResultId(priceRuleId);
			prArgs.putAddtionInfo("supplier", cpModel.getSupplierId());
			prArgs.putAddtionInfo("demand", cpModel.getDemandId());
			MatchResult<PriceRuleMatchUnit> prMatchResult = this.getPrEngine().doMatch(prArgs);
			// An unmatched pair is only skipped; pricing fails just when no pair in the request
			// matches.
			if(!prMatchResult.isMatch()) {
				continue;
			}
			isMatched = true;
			DynamicObject priceRuleObj = prMatchResult.getMatchedUnit().getResultObject();
			cpModel.setPriceRuleObj(priceRuleObj);
			List<CoupleSettleBillEntriesModel> entries = cpModel.getEntries();
			for (CoupleSettleBillEntriesModel cpEntryModel : entries) {
				// Entries not flagged for pricing receive no rule entry.
				if(!cpEntryModel.isPricing()) {
					continue;
				}
				MatchArgs preArgs = MatchArgs.buildMatch(this.getMatchBillModel(cpEntryModel, matchType));
				// Restricts entry matching to entries of the rule just matched, and reuses
				// matchType so the same bill side is compared.
				preArgs.putAddtionInfo("id", prMatchResult.getMatchedUnit().getResultObjId());
				MatchResult<PriceRuleEntryMatchUnit> preMatchResult = this.getPreEngine().doMatch(preArgs);
				if(!preMatchResult.isMatch()) {
					continue;
				}
				cpEntryModel.setPriceRuleEntryObj(preMatchResult.getMatchedUnit().getResultObject());
			}
		}
		if(!isMatched) {
			this.markPricingFail();
		}
	}
	
	/**
	 * Picks the bill side to match on: 1 the supplier bill, 2 the demand bill, 0 or any other
	 * value the source bill; serves both pair and entry models through their shared abstract type.
	 */
	protected ISettleBillModel getMatchBillModel(AbstractCoupleSettleBillsModel<? extends AbstractSettleBillModel> cpModel, String matchType) {
		ISettleBillModel matchBillModel = null;
		switch (matchType) {
		case "1":
			matchBillModel = cpModel.getSupBillModel();
			break;
		case "2":
			matchBillModel = cpModel.getDemBillModel();
			break;
		case "0":
		default:
			matchBillModel = cpModel.getSrcBillModel();
			break;
		}
		return matchBillModel;
	}
	
	protected PriceRuleMatchEngine getPrEngine() {
		if(this.prEngine == null) {
			this.prEngine = PriceRuleMatchEngine.build();
		}
		return this.prEngine;		
	}

	protected PriceRuleEntryMatchEngine getPreEngine() {
		if(this.preEngine == null) {
			this.preEngine = PriceRuleEntryMatchEngine.build(this.getServiceContext());
		}
		return this.preEngine;		
	}
}
