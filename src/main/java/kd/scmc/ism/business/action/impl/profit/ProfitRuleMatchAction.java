/*
 * Matches profit settlement rules to profit bills at bill level, then to each pricing entry of a
 * matched bill at entry level, and stores the matched rule objects on the bill and entry models.
 * doAction runs three steps in order. preLoadData collects supplier and demand profit centers from
 * bills that have at least one priced entry, then loads enabled rules into the bill-level engine
 * and their entries into the entry-level engine. initGroupInfo feeds all entries and the loaded
 * rules into a collector held by the service context, and doMatchPriceRule then does the matching.
 * The isPricingFail flag stops the last two steps when there is nothing to load or no rule is
 * found.
 */
package kd.scmc.ism.business.action.impl.profit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.group.rel.collect.DataGroupCollector;
import kd.scmc.ism.model.match.engine.impl.ProfitRuleEntryMatchEngine;
import kd.scmc.ism.model.match.engine.impl.ProfitRuleMatchEngine;
import kd.scmc.ism.model.match.entity.MatchArgs;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.loader.impl.EntryDataLoader;
import kd.scmc.ism.model.match.unit.impl.ProfitRuleEntryMatchUnit;
import kd.scmc.ism.model.match.unit.impl.ProfitRuleMatchUnit;

/**
 * 结算规则匹配和价格规则匹配
 */
public class ProfitRuleMatchAction extends AbstractProfitSettleAction {

    /**
     * Both engines are created lazily by their getters and hold the rules loaded in preLoadData,
     * so matching has to come after loading.
     */
    private ProfitRuleMatchEngine prEngine;
    private ProfitRuleEntryMatchEngine preEngine;

    /**
     * Becomes true when no bill has a priced entry or when the query finds no enabled rule; once
     * true, grouping and matching are skipped.
     */
    private boolean isPricingFail = false;

    @Override
    protected void doAction() {
        preLoadData();
        if (!isPricingFail) {
            // Grouping needs the rules already loaded into the bill-level engine, so it can only
            // run after preLoadData has succeeded.
            initGroupInfo();
            doMatchPriceRule();
        }
    }

    private void preLoadData() {
        Map<String, ProfitBillModel> profitBillInfos = getReqContext().getProfitBillModels();
        // Sets remove duplicate profit center ids, so several bills that share a supplier or
        // demand center add one id each.
        Set<Long> supplierIds = new HashSet<>(profitBillInfos.size());
        Set<Long> demandProfitIds = new HashSet<>(profitBillInfos.size());
        for (ProfitBillModel pBillModel : profitBillInfos.values()) {
            if (pBillModel.isAllNoPricing()) {
                continue;//全分录不计价，不处理
            }
            //供应利润中心
            supplierIds.add(pBillModel.getSupplierProfit());
            //需求利润中心
            demandProfitIds.add(pBillModel.getDemandProfit());
        }
        // Both sets stay empty only when every bill is all-no-pricing or the map is empty, and
        // then no query is run.
        if (supplierIds.isEmpty() && demandProfitIds.isEmpty()) {
            isPricingFail = true;
            return;
        }
        doProfitPriceRuleLoad(supplierIds, demandProfitIds);
    }

    private void doProfitPriceRuleLoad(Set<Long> supplierIds, Set<Long> demandIds) {
        // Adding 0 also loads rules stored with demand profit center 0; for example, supplier {5}
        // and demand {7} query cprofitcenter in {7, 0}. This changes the caller's set.
        demandIds.add(0L);
        QFilter supDmdFilter = new QFilter("profitcenter", "in", supplierIds)
                .and("cprofitcenter", "in", demandIds);
        //加载可用数据
        QFilter commonQFilter = new QFilter("enable", "=", Boolean.TRUE);

        QFilter[] filters = new QFilter[] { supDmdFilter, commonQFilter };
        // Both filters apply together: the supplier center is in supplierIds, the demand center is
        // in demandIds, and the rule is enabled; the result is keyed by rule id.
        Map<Object, DynamicObject> priceRules = BusinessDataServiceHelper.loadFromCache("pca_profitsettlerule", filters);
        if (priceRules.isEmpty()) {
            isPricingFail = true;
        } else {
            getPrEngine().loadObjs(priceRules.values());
            // The rule entry rows come from the same loaded rule headers, so the entry-level
            // engine works only on entries of rules the bill-level engine knows.
            Collection<DynamicObject> priceRuleEntries = EntryDataLoader.build(priceRules.values()).getObjects();
            getPreEngine().loadObjs(priceRuleEntries);
        }
    }

    private void initGroupInfo() {
        List<ProfitBillEntryModel> entryModels = new ArrayList<>(16);
        Map<String, ProfitBillModel> profitBillInfos = getReqContext().getProfitBillModels();
        for (ProfitBillModel profitBillModel : profitBillInfos.values()) {
            entryModels.addAll(profitBillModel.getEntries());
        }
        DataGroupCollector collector = DataGroupCollector
                .create(getServiceContext().getMatchCfg(), getServiceContext().getCtrlInfos());
        // The collector receives every bill entry, non-pricing ones included, together with all
        // loaded rules.
        collector.collect(entryModels, getPrEngine().getAllObjs());
        getServiceContext().getClassfier().loadCollectData(collector);
    }

    private void doMatchPriceRule() {
        boolean isMatched = false;
        Map<String, ProfitBillModel> profitBillInfos = getReqContext().getProfitBillModels();
        for (ProfitBillModel pBillModel : profitBillInfos.values()) {
            if (pBillModel.isAllNoPricing()) {
                continue;//全部不计价，不处理
            }
            MatchArgs prArgs = MatchArgs.buildMatch(pBillModel);
            // The bill's profit centers are passed as extra match info under the same field names
            // used in the load filter.
            prArgs.putAddtionInfo("profitcenter", pBillModel.getSupplierProfit());
            prArgs.putAddtionInfo("cprofitcenter", pBillModel.getDemandProfit());
            //尝试匹配计价规则（单据维度）
            MatchResult<ProfitRuleMatchUnit> prMatchResult = getPrEngine().doMatch(prArgs);
            // A bill with no matching rule gets no rule object, and its entries are not matched at
            // entry level.
            if (!prMatchResult.isMatch()) {
                continue;
            }
            isMatched = true;
            DynamicObject priceRuleObj = prMatchResult.getMatchedUnit().getResultObject();
            pBillModel.setPriceRuleObj(priceRuleObj);
            Collection<ProfitBillEntryModel> entries = pBillModel.getEntries();
            for (ProfitBillEntryModel profitEntryModel : entries) {
                // Non-pricing entries are skipped even when their bill matched a rule.
                if (!profitEntryModel.isPricing()) {
                    continue;
                }
                MatchArgs preArgs = MatchArgs.buildMatch(profitEntryModel);
                // The matched rule's id is passed so that entry matching is limited to entries of
                // that rule.
                preArgs.putAddtionInfo("id", prMatchResult.getMatchedUnit().getResultObjId());
                MatchResult<ProfitRuleEntryMatchUnit> preMatchResult = getPreEngine().doMatch(preArgs);
                // An entry with no match keeps no rule entry object, and the loop goes on to the
                // next entry.
                if (!preMatchResult.isMatch()) {
                    continue;
                }
                profitEntryModel.setPriceRuleEntryObj(preMatchResult.getMatchedUnit().getResultObject());
            }
        }
    }

    /**
     * Created on first call and reused for both loading and matching.
     */
    public ProfitRuleMatchEngine getPrEngine() {
        if (prEngine == null) {
            prEngine = ProfitRuleMatchEngine.build();
        }
        return prEngine;
    }

    /**
     * Built with the service context on first call and then reused.
     */
    public ProfitRuleEntryMatchEngine getPreEngine() {
        if (preEngine == null) {
            preEngine = ProfitRuleEntryMatchEngine.build(getServiceContext());
        }
        return preEngine;
    }

}
