/*
 * Writes new prices onto the supply and demand entry models of re-pricing results and recalculates
 * the dependent amounts in batch. Manual results apply their pricing-info price as both price and
 * price-with-tax. Settle-price results that did not fail and have a couple entry apply its settle
 * price and settle tax price. All touched entry models are grouped by bill entity type and tax
 * flag and passed to AlgorithmHelper.batchEntryCalculate, and the per-entry output is stored on
 * the bill entry keys of every result that did not fail.
 */
package kd.scmc.ism.business.repricing.pipeline.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.scmc.ism.business.repricing.args.BillEntryKey;
import kd.scmc.ism.business.repricing.entity.RePricingPairEntry;
import kd.scmc.ism.business.repricing.entity.RePricingResult;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

public class EntryAmountRecalStep extends AbstractRePricingStep {

    @Override
    protected void doExecute() {
        // An entry model shared by several pairs can appear here more than once; batchRecalculate
        // keys by entry id, so it is recalculated once.
        List<SettleBillEntryModel> priceBaseRecalEntires = new ArrayList<>(16);
        /* 已更新价格的分录金额重算 */
        List<RePricingResult> manualResults = context.getManualResults();
        for (RePricingResult manualResult : manualResults) {
            PricingInfo pricingInfo = manualResult.getPricingInfo();
            BigDecimal price = pricingInfo.getPrice();

            Map<String, RePricingPairEntry> modelMap = manualResult.getCoupleEntryModelMap();
            for (RePricingPairEntry model : modelMap.values()) {
                // Manual results carry one price, used for both the price and the price-with-tax
                // field.
                List<SettleBillEntryModel> setPriceEntries = setPrice(model, price, price);
                priceBaseRecalEntires.addAll(setPriceEntries);
            }
        }

        /* 撮合更新的数据金额重算 */
        List<RePricingResult> matchResults = context.getSettlePriceResults();
        for (RePricingResult matchResult : matchResults) {
            if (matchResult.hasFailed()) {
                continue;
            }
            CoupleSettleBillEntriesModel cpEntry = matchResult.getPricingFetchModel();
            // Results with no couple entry keep their current prices and are not recalculated.
            if (cpEntry == null) {
                continue;
            }
            SettlePricingInfo settlePricingInfo = cpEntry.getSettlePricingInfo();
            Map<String, RePricingPairEntry> modelMap = matchResult.getCoupleEntryModelMap();
            for (RePricingPairEntry pairEntry : modelMap.values()) {
                List<SettleBillEntryModel> setPriceEntries = setPrice(pairEntry, settlePricingInfo.getSettlePrice(),
                        settlePricingInfo.getSettleTaxPrice());
                priceBaseRecalEntires.addAll(setPriceEntries);
            }
        }

        // Runs only after all prices are written, so the algorithm reads the new values.
        Map<Long, Map<String, Object>> allRecalInfos = batchRecalculate(priceBaseRecalEntires);
        List<RePricingResult> allResults = new ArrayList<>(16);
        allResults.addAll(manualResults);
        allResults.addAll(matchResults);
        for (RePricingResult manualResult : allResults) {
            if (manualResult.hasFailed()) {
                continue;
            }
            List<BillEntryKey> allBillEntryKeys = manualResult.getSource().getAllBillEntryKeys();
            for (BillEntryKey billEntryKey : allBillEntryKeys) {
                // Replaces the price map that putPriceInfo stored on the key; an entry id missing
                // from the batch output leaves the key with null.
                billEntryKey.setRecalInofs(allRecalInfos.get(billEntryKey.getEntryId()));
            }
        }

    }

    private Map<Long, Map<String, Object>> batchRecalculate(List<SettleBillEntryModel> recalEntries) {
        SettleBillMapCfg mapCfg = context.getMapCfg();
        Map<Long, Map<String, Object>> allRecalInfos = new HashMap<>(16);

        /* Group by bill entity type and tax flag, used as algorithm params */
        Map<String, Map<String, Map<Long, DynamicObject>>> recalMap = new HashMap<>(16);
        for (SettleBillEntryModel entry : recalEntries) {
            String billEntityType = entry.getBillEntityType();
            // An entry without an istax value is treated as without tax and lands in the notax
            // group.
            Boolean hasTax = entry.getValueWithDef("istax", false);
            String taxKey = hasTax ? "tax" : "notax";
            recalMap.computeIfAbsent(billEntityType, k -> new HashMap<>(16))
                .computeIfAbsent(taxKey, k -> new HashMap<>(16))
                .put(entry.getId(), entry.getObj());
        }

        /* recalculate */
        for (Map.Entry<String, Map<String, Map<Long, DynamicObject>>> entry : recalMap.entrySet()) {
            String billEntityType = entry.getKey();
            Map<String, Map<Long, DynamicObject>> billTypeMap = entry.getValue();

            for (Map.Entry<String, Map<Long, DynamicObject>> billTypeEntry : billTypeMap.entrySet()) {
                Map<Long, DynamicObject> billObjs = billTypeEntry.getValue();
                boolean isTax = "tax".equals(billTypeEntry.getKey());
                // Tax-inclusive entries are recalculated from the price-with-tax field and the
                // others from the plain price, using each bill's own field key from the map
                // config.
                String fieldKey = isTax ? mapCfg.getFieldKey(billEntityType, "priceandtax")
                    : mapCfg.getFieldKey(billEntityType, "price");

                Map<Long, BigDecimal> decuctibleRateMap = new HashMap<>(16);
                // For this bill type a pass driven by the tax-rate field runs first. The
                // deductible rate it returns is written onto each entry object, so the
                // price-driven pass that follows sees it, and is then copied into that pass's
                // output.
                if ("im_purinbill".equals(billEntityType)) {
                    String taxRateField = mapCfg.getFieldKey(billEntityType, "taxrate");
                    Map<Long, Map<String, Object>> taxRateRecalInfo = AlgorithmHelper.batchEntryCalculate(billEntityType,
                        billObjs, taxRateField);
                    for (Map.Entry<Long, DynamicObject> objectEntry : billObjs.entrySet()) {
                        Long entryId = objectEntry.getKey();
                        Map<String, Object> result = taxRateRecalInfo.get(entryId);
                        if (result != null) {
                            BigDecimal decuctibleRate = (BigDecimal) result.get("deductiblerate");
                            if (decuctibleRate != null) {
                                decuctibleRateMap.put(entryId, decuctibleRate);
                                objectEntry.getValue().set("deductiblerate", decuctibleRate);
                            }
                        }
                    }
                }

                Map<Long, Map<String, Object>> recalInfos = AlgorithmHelper.batchEntryCalculate(billEntityType, billObjs,
                    fieldKey);
                for (Map.Entry<Long, BigDecimal> mapEntry : decuctibleRateMap.entrySet()) {
                    recalInfos.get(mapEntry.getKey())
                        .put("deductiblerate", mapEntry.getValue());
                }
                // Each entry id belongs to exactly one type-and-tax group, so putAll does not
                // merge entries from different groups.
                allRecalInfos.putAll(recalInfos);
            }
        }

        return allRecalInfos;
    }

    /**
     * Demand is written before supply, and each side is skipped when its model is null, so a
     * supply-only pair yields one entry. Each written model is also given a price map on its bill
     * entry key.
     */
    private List<SettleBillEntryModel> setPrice(RePricingPairEntry model, BigDecimal price, BigDecimal taxPice) {
        List<SettleBillEntryModel> entryModels = new ArrayList<>(16);

        SettleBillEntryModel demEntryModel = model.getDemEntryModel();
        if (demEntryModel != null) {
            demEntryModel.setValue("priceandtax", taxPice);
            demEntryModel.setValue("price", price);
            demEntryModel.valueWriteBack();
            entryModels.add(demEntryModel);
            putPriceInfo(model.getDemandBillEntryKey(), price, taxPice);
        }

        SettleBillEntryModel supEntryModel = model.getSupEntryModel();
        if (supEntryModel != null) {
            supEntryModel.setValue("priceandtax", taxPice);
            supEntryModel.setValue("price", price);
            supEntryModel.valueWriteBack();
            entryModels.add(supEntryModel);
            putPriceInfo(model.getSupplyBillEntryKey(), price, taxPice);
        }

        return entryModels;
    }

    /**
     * Logical names are translated to the bill's own field keys; a name with no mapping is left
     * out. For example, a bill with only a price mapping stores just that key with the plain
     * price.
     */
    private void putPriceInfo(BillEntryKey billEntryKey, BigDecimal price, BigDecimal taxPice) {
        Map<String, Object> priceInfo = new HashMap<>(16);
        String priceTaxKey = context.getMapCfg()
            .getFieldKey(billEntryKey.getBillEntityId(), "priceandtax");
        if (priceTaxKey != null) {
            priceInfo.put(priceTaxKey, taxPice);
        }
        String priceKey = context.getMapCfg()
            .getFieldKey(billEntryKey.getBillEntityId(), "price");
        if (priceKey != null) {
            priceInfo.put(priceKey, price);
        }
        billEntryKey.setRecalInofs(priceInfo);
    }
}
