/*
 * Turns each requested pair group of supply and demand entry keys into a re-pricing result, using
 * the entry models already loaded in the context's couple bill models. It indexes those entry
 * models by entry id and the couple entries by their supply and demand bill ids. It then builds
 * one pair entry per demand key, or a single supply-only pair, and attaches a couple entry as the
 * pricing source. A group fails when a referenced entry is not loaded, and only results that did
 * not fail are added to the context. It then batch-loads the settle relations and price rules
 * referenced by the context's settle-price results and binds them, and finally sets the base
 * currency on every pair entry of every context result.
 */
package kd.scmc.ism.business.repricing.pipeline.step;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.repricing.args.BillEntryKey;
import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.business.repricing.entity.RePricingPairEntry;
import kd.scmc.ism.business.repricing.entity.RePricingResult;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

public class DataClassifyStep extends AbstractRePricingStep {

    @Override
    protected void doExecute() {

        /* 按分录id索引的分录模型 */
        Map<Long, SettleBillEntryModel> entryModelMap = buildEntryModelMap(context.getCoupleBillModels());
        /* 按供需方分录id索引的撮合分录 */
        Map<Long, CoupleSettleBillEntriesModel> cpEntryIndex = buildCpEntryIndex(context.getCoupleBillModels());

        /* 区分撮合成功与失败 */
        for (BillEntryPairGroup group : context.getArgs().getPairGroups()) {
            RePricingResult result = new RePricingResult(group);
            BillEntryKey supplyEntry = group.getSupplyEntry();

            // Both models stay null when the group has no supply key; the source supply model may
            // also be null without failing the group.
            SettleBillEntryModel supplyEntryModel = null;
            SettleBillEntryModel srcSupplyEntryModel = null;
            if (supplyEntry != null) {
                supplyEntryModel = entryModelMap.get(supplyEntry.getEntryId());
                srcSupplyEntryModel = entryModelMap.get(supplyEntry.getSrcEntryId());
            }

            // A null supply key is allowed, for a demand-only group; only a key whose entry id is
            // not among the loaded models fails.
            if (supplyEntryModel == null && supplyEntry != null) {
                result.fail(ResManager.loadKDString("供应方单据分录不存在。", "SupplyEntryNotExist", "scmc-ism-form"));
                continue;
            }

            List<BillEntryKey> demandEntries = group.getDemandEntries();
            // With no demand keys the result holds exactly one pair, whose demand model and demand
            // key are null.
            if (demandEntries.isEmpty()) {
                RePricingPairEntry entry = new RePricingPairEntry(supplyEntryModel, null);
                entry.setSrcSupplyEntryModel(srcSupplyEntryModel);
                entry.setSupplyBillEntryKey(supplyEntry);
                result.putCoupleEntryModel(entry);
            } else {
                for (BillEntryKey demandEntry : demandEntries) {

                    long entryId = demandEntry.getEntryId();
                    SettleBillEntryModel demandEntryModel = entryModelMap.get(entryId);

                    // An entry id of 0 stands for no demand entry, so it yields a pair with a null
                    // demand model instead of a failure. A missing non-zero id fails the result,
                    // but the loop still builds pairs for the remaining keys.
                    if (demandEntryModel == null && entryId != 0) {
                        result.fail(ResManager.loadKDString("需求方单据分录不存在。", "DemandEntryNotExist", "scmc-ism-form"));
                        continue;
                    }

                    RePricingPairEntry entry = new RePricingPairEntry(supplyEntryModel, demandEntryModel);
                    entry.setSrcSupplyEntryModel(srcSupplyEntryModel);
                    entry.setSrcDemEntryModel(entryModelMap.get(demandEntry.getSrcEntryId()));
                    entry.setSupplyBillEntryKey(supplyEntry);
                    entry.setDemandBillEntryKey(demandEntry);
                    result.putCoupleEntryModel(entry);
                }
            }

            // Failed results are not added to the context here, so they get no pricing source,
            // relation, rule or base currency in this step.
            if (result.hasFailed()) {
                continue;
            }

            // May be null when no couple entry matches; EntryAmountRecalStep then skips the result
            // when it applies settle prices.
            CoupleSettleBillEntriesModel cpEntry = resolveCpEntry(cpEntryIndex, group);
            result.setPricingFetchModel(cpEntry);

            context.addResult(result);
        }

        /* 加载关联关系和结算价格规则 */
        Set<Long> priceRuleIds = new HashSet<>(16);
        // Sets collect distinct non-zero ids, so each relation and rule is loaded once however
        // many results share it.
        Set<Long> settleRelationIds = new HashSet<>(16);
        for (RePricingResult result : context.getSettlePriceResults()) {
            BillEntryPairGroup src = result.getSource();
            if (src.getPriceRuleId() != 0L) {
                priceRuleIds.add(src.getPriceRuleId());
            }
            if (src.getSettleRelationId() != 0L) {
                settleRelationIds.add(src.getSettleRelationId());
            }
        }

        /* 加载关联关系数据，含分录索引 */
        Map<Long, DynamicObject> settleRelationMap = new HashMap<>(16);
        Map<Long, DynamicObject> relationEntryCache = new HashMap<>(16);
        if (!settleRelationIds.isEmpty()) {
            // The cache keys are typed Object, so each key is cast back to Long when copied.
            Map<Object, DynamicObject> relationCache = BusinessDataServiceHelper.loadFromCache(
                    settleRelationIds.toArray(new Long[0]), "ism_settlerelations");
            for (Map.Entry<Object, DynamicObject> relEntry : relationCache.entrySet()) {
                settleRelationMap.put((Long) relEntry.getKey(), relEntry.getValue());
                // Detail rows of all relations go into one flat map keyed by row id; a later row
                // with the same id replaces an earlier one.
                for (DynamicObject entry : relEntry.getValue().getDynamicObjectCollection("settlerelationdetail")) {
                    relationEntryCache.put(entry.getLong("id"), entry);
                }
            }
        }

        /* 关联关系和关联关系分录绑定到结果 */
        for (RePricingResult result : context.getSettlePriceResults()) {
            BillEntryPairGroup src = result.getSource();
            long relId = src.getSettleRelationId();
            long relEntryId = src.getSettleRelationEntryId();
            // The relation is set even when it did not load, as null. The detail row is bound only
            // when the relation was found and the result names a non-zero row id.
            if (relId != 0L) {
                DynamicObject relationObj = settleRelationMap.get(relId);
                result.setSettleRelation(relationObj);
                if (relationObj != null && relEntryId != 0L) {
                    result.setSettleRelationEntry(relationEntryCache.get(relEntryId));
                }
            }
        }

        /* 加载关联关系结算价格规则 */
        if (!priceRuleIds.isEmpty()) {
            Map<Object, DynamicObject> priceRuleMap = BusinessDataServiceHelper.loadFromCache(
                    priceRuleIds.toArray(new Long[0]), "ism_interorgsettlerule");
            for (RePricingResult result : context.getSettlePriceResults()) {
                // A result with rule id 0 finds no entry in the map, so its rule is set to null.
                DynamicObject ruleObj = priceRuleMap.get(result.getSource().getPriceRuleId());
                result.setPriceRule(ruleObj);
            }
        }

        /* 设置基础币 */
        for (RePricingResult result : context.getResults()) {
            Map<String, RePricingPairEntry> modelMap = result.getCoupleEntryModelMap();
            for (RePricingPairEntry entry : modelMap.values()) {
                entry.setBaseCurrency();
            }
        }

    }

    /**
     * Each couple entry is keyed by the id of its supply bill model and of its demand bill model;
     * putIfAbsent keeps the first couple entry seen for an id.
     */
    private Map<Long, CoupleSettleBillEntriesModel> buildCpEntryIndex(
            Map<String, CoupleSettleBillsModel> coupleBillModels) {
        Map<Long, CoupleSettleBillEntriesModel> index = new HashMap<>(64);
        for (CoupleSettleBillsModel cpModel : coupleBillModels.values()) {
            for (CoupleSettleBillEntriesModel cpEntry : cpModel.getEntries()) {
                if (cpEntry.getSupBillModel() != null) {
                    index.putIfAbsent(cpEntry.getSupBillModel().getId(), cpEntry);
                }
                if (cpEntry.getDemBillModel() != null) {
                    index.putIfAbsent(cpEntry.getDemBillModel().getId(), cpEntry);
                }
            }
        }
        return index;
    }

    /**
     * Tries the supply key first and falls back to the first demand key only. For example, a
     * supply entry id of 0 with demand ids 5 and 6 looks up 5 alone; a miss on 5 returns null.
     */
    private CoupleSettleBillEntriesModel resolveCpEntry(Map<Long, CoupleSettleBillEntriesModel> cpEntryIndex,
            BillEntryPairGroup group) {
        BillEntryKey supply = group.getSupplyEntry();
        if (supply != null && supply.getEntryId() != 0L) {
            CoupleSettleBillEntriesModel cpEntry = cpEntryIndex.get(supply.getEntryId());
            if (cpEntry != null) {
                return cpEntry;
            }
        }
        List<BillEntryKey> demands = group.getDemandEntries();
        if (demands != null && !demands.isEmpty() && demands.get(0).getEntryId() != 0L) {
            return cpEntryIndex.get(demands.get(0).getEntryId());
        }
        return null;
    }

    /**
     * Source, supply and demand bills are all indexed, so the source entry ids looked up in
     * doExecute resolve from the same map.
     */
    private Map<Long, SettleBillEntryModel> buildEntryModelMap(Map<String, CoupleSettleBillsModel> coupleBillModels) {

        Map<Long, SettleBillEntryModel> entryModelMap = new HashMap<>(16);
        Set<Long> addedBillIds = new HashSet<>(16);
        for (CoupleSettleBillsModel cpModel : coupleBillModels.values()) {
            collectEntryModels(cpModel.getSrcBillModel(), addedBillIds, entryModelMap);
            collectEntryModels(cpModel.getSupBillModel(), addedBillIds, entryModelMap);
            collectEntryModels(cpModel.getDemBillModel(), addedBillIds, entryModelMap);
        }
        return entryModelMap;
    }

    private void collectEntryModels(SettleBillModel billModel, Set<Long> addedBillIds,
            Map<Long, SettleBillEntryModel> entryModelMap) {
        if (billModel == null) {
            return;
        }
        // A bill shared by several couple models is added only once, keyed by bill id.
        if (addedBillIds.contains(billModel.getId())) {
            return;
        }
        addedBillIds.add(billModel.getId());
        for (SettleBillEntryModel entryModel : billModel.getEntries()) {
            // If two bills hold the same entry id, the later put replaces the earlier model.
            entryModelMap.put(entryModel.getId(), entryModel);
        }
    }
}
