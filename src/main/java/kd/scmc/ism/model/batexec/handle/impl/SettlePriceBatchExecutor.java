/*
 * Prices intercompany settlement rows in one of two modes chosen at construction: manual or
 * formula. execute flattens the batched rows and validates them, stopping early when no row
 * passes. Otherwise it builds a BillEntryPairGroup for each passed CoupleInfo, runs
 * RePricingExecutor over all groups, then turns each group's outcome into a RePriceInfo stored
 * back on the same CoupleInfo. The CoupleInfo carries the link to its group between the build and
 * fill steps, so buildManualPairGroups or buildAutoPairGroups must run before computePriceResult.
 * The two static builders and computePriceResult are also called directly by the confirm-and-price
 * executor.
 */
package kd.scmc.ism.model.batexec.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.repricing.args.BillEntryKey;
import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.business.repricing.args.PricingArgs;
import kd.scmc.ism.business.repricing.pipeline.RePricingExecutor;
import kd.scmc.ism.common.entity.CoupleInfo;
import kd.scmc.ism.common.entity.RePriceBillInfo;
import kd.scmc.ism.common.entity.RePriceInfo;
import kd.scmc.ism.common.entity.SettlePriceValidateResult;
import kd.scmc.ism.common.entity.VBillInfo;
import kd.scmc.ism.common.model.entity.SettlePriceRowInfo;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.formplugin.dynpage.validate.SettlePriceBatchValidator;
import kd.scmc.ism.lang.FormLang;

/**
 * 组织间批量执行器（人工取价 / 公式取价两种执行路径）
 * <p>
 * 将共用的配对组装、取价计算、结果填充逻辑统一收口。
 */
public class SettlePriceBatchExecutor extends AbstractSettlePriceExecutor {

    private static final Log logger = LogFactory.getLog(SettlePriceBatchExecutor.class);

    /** 是否为人工取价模式 */
    private final boolean isManual;

    public SettlePriceBatchExecutor(boolean isManual) {
        this.isManual = isManual;
    }

    @Override
    public SettlePriceValidateResult execute(List<List<SettlePriceRowInfo>> elements) {
        List<SettlePriceRowInfo> flattened = flatten(elements);

        // ===== 校验：获取明细及关联单据 =====
        SettlePriceValidateResult validateResult = SettlePriceBatchValidator.validate(flattened);

        // When no row passed validation, the validator's result is returned as is, without
        // building groups or pricing.
        if (validateResult.getPassedRows().isEmpty()) {
            return validateResult;
        }

        // ===== 组装配对组 =====
        List<BillEntryPairGroup> pairGroups;
        // Manual mode turns the entered price into the group; formula mode lets the pricing
        // pipeline look up a price from the row's previous source.
        if (isManual) {
            pairGroups = buildManualPairGroups(validateResult);
        } else {
            pairGroups = buildAutoPairGroups(validateResult);
        }

        // ===== 执行取价 =====
        if (!pairGroups.isEmpty()) {
            try {
                long priceStart = System.currentTimeMillis();
                PricingArgs pricingArgs = new PricingArgs();
                pricingArgs.setPairGroups(pairGroups);
                new RePricingExecutor().execute(pricingArgs);
                logger.info("组织间结算-执行取价耗时: {}ms, 取价组数={}",
                        System.currentTimeMillis() - priceStart, pairGroups.size());
            } catch (Exception e) {
                logger.error("批量取价执行异常", e);
                throw new KDBizException(isManual ? FormLang.manualPriceFailed() : FormLang.batchPriceFailed());
            }
        }

        // ===== 填充取价结果 =====
        computePriceResult(validateResult, isManual);

        // Each passed couple that has a pair group now carries a RePriceInfo; the object returned
        // is the same one validation produced.
        return validateResult;
    }

    // ==================== 配对组装 ====================

    /**
     * 人工取价配对组装：使用结算价作为调整后结算价（一一映射）
     */
    static List<BillEntryPairGroup> buildManualPairGroups(SettlePriceValidateResult validateResult) {
        // Each passed couple yields exactly one group, so the returned list is as long as
        // passedRows.
        List<CoupleInfo> passedRows = validateResult.getPassedRows();

        List<BillEntryPairGroup> pairGroups = new ArrayList<>(passedRows.size());
        for (CoupleInfo couple : passedRows) {

            SettlePriceRowInfo rowInfo = couple.getRowInfo();
            DynamicObject rowEntry = rowInfo.getRow();
            // 一一映射：是否含税时取对应列值，作为 manualAdjustedPrice
            boolean isTax = rowEntry.getBoolean("istax");
            BigDecimal manualPrice;
            // With istax true the entered tax-inclusive price is used, otherwise the tax-exclusive
            // one; for example, istax true with settletaxprice 113 gives manualPrice 113.
            if (isTax) {
                manualPrice = rowEntry.getBigDecimal("settletaxprice");
            } else {
                manualPrice = rowEntry.getBigDecimal("settleprice");
            }
            // A row with no entered price is priced at zero rather than failing.
            if (manualPrice == null) {
                manualPrice = BigDecimal.ZERO;
            }

            DynamicObject supplyOrg = rowEntry.getDynamicObject("supply");
            // A missing organisation yields id 0, which is still put into every BillEntryKey on
            // that side.
            long supplyOrgId = supplyOrg != null ? supplyOrg.getLong("id") : 0;
            DynamicObject demandOrg = rowEntry.getDynamicObject("demand");
            long demandOrgId = demandOrg != null ? demandOrg.getLong("id") : 0;

            // 构建供应侧单据组
            BillEntryKey supplyEntry = null;
            // Only the first supply bill is keyed, and any further supply bills are not used here,
            // while every demand bill gets its own key below.
            if (!couple.supplyBills.isEmpty()) {
                VBillInfo supBill = couple.supplyBills.get(0);
                supplyEntry = new BillEntryKey(supplyOrgId, supBill.billType, supBill.billId, supBill.entryId, supBill.srcBillType, supBill.srcBillId,
                        supBill.srcEntryId);
            }

            // 构建需求侧单据组
            List<BillEntryKey> demandEntries = new ArrayList<>(couple.demandBills.size());
            for (VBillInfo demBill : couple.demandBills) {
                demandEntries.add(new BillEntryKey(demandOrgId, demBill.billType, demBill.billId, demBill.entryId, demBill.srcBillType, demBill.srcBillId,
                        demBill.srcEntryId));
            }

            // 人工取价：始终一一映射
            BillEntryPairGroup group = BillEntryPairGroup.manual(manualPrice, supplyEntry, demandEntries);
            // The group is both returned for the pricing run and stored on the couple;
            // computePriceResult later finds it only through the couple and skips couples without
            // this link.
            pairGroups.add(group);

            // 反向关联：通过 CoupleInfo 直接引用
            couple.setBillEntryPairGroup(group);
        }

        return pairGroups;
    }

    /**
     * 公式取价配对组装：基于结算价字段直接构造
     */
    static List<BillEntryPairGroup> buildAutoPairGroups(SettlePriceValidateResult validateResult) {
        List<CoupleInfo> passedRows = validateResult.getPassedRows();

        // Supply and demand keys are built exactly as in manual mode; only the group factory
        // differs.
        List<BillEntryPairGroup> pairGroups = new ArrayList<>(passedRows.size());
        for (CoupleInfo couple : passedRows) {

            SettlePriceRowInfo rowInfo = couple.getRowInfo();
            DynamicObject rowEntry = rowInfo.getRow();
            if (couple == null) {
                continue;
            }

            DynamicObject supplyOrg = rowEntry.getDynamicObject("supply");
            long supplyOrgId = supplyOrg != null ? supplyOrg.getLong("id") : 0;
            DynamicObject demandOrg = rowEntry.getDynamicObject("demand");
            long demandOrgId = demandOrg != null ? demandOrg.getLong("id") : 0;

            // 构建供应侧单据组
            BillEntryKey supplyEntry = null;
            if (!couple.supplyBills.isEmpty()) {
                VBillInfo supBill = couple.supplyBills.get(0);
                supplyEntry = new BillEntryKey(supplyOrgId, supBill.billType, supBill.billId, supBill.entryId, supBill.srcBillType, supBill.srcBillId,
                        supBill.srcEntryId);
            }

            // 构建需求侧单据组
            List<BillEntryKey> demandEntries = new ArrayList<>(couple.demandBills.size());
            for (VBillInfo demBill : couple.demandBills) {
                demandEntries.add(new BillEntryKey(demandOrgId, demBill.billType, demBill.billId, demBill.entryId, demBill.srcBillType, demBill.srcBillId,
                        demBill.srcEntryId));
            }

            // 公式取价：根据 settlepricesrc_old 决定取价模式
            String settlePriceSrcOld = rowEntry.getString("settlepricesrc_old");
            BillEntryPairGroup group;
            // Rows whose previous source was acp become actual-cost groups that need no relation;
            // all others, including rows with no previous source, are priced through their settle
            // relation and path, with the relation id defaulting to 0 when absent.
            if ("acp".equals(settlePriceSrcOld)) {
                group = BillEntryPairGroup.actCost(supplyEntry, demandEntries);
            } else {
                DynamicObject settleRelation = rowEntry.getDynamicObject("settlerelation");
                long settleRelationId = settleRelation != null ? settleRelation.getLong("id") : 0;
                long settlePathId = rowEntry.getLong("settlepath");
                group = BillEntryPairGroup.settlePrice(settleRelationId, settlePathId, supplyEntry, demandEntries);
            }

            pairGroups.add(group);

            // 反向关联：通过 CoupleInfo 直接引用
            couple.setBillEntryPairGroup(group);
        }

        return pairGroups;
    }

    // ==================== 结果填充 ====================

    /**
     * 从 BillEntryPairGroup 中提取取价结果，填充 RePriceInfo 到每条明细
     */
    static void computePriceResult(SettlePriceValidateResult validateResult, boolean isManual) {
        // Rows are handled in passedRows order, and each one with a group gets a fresh RePriceInfo
        // built from the group's pricing outcome and the row's own fields.
        List<CoupleInfo> passedRows = validateResult.getPassedRows();
        for (CoupleInfo coupleInfo : passedRows) {
            BillEntryPairGroup group = coupleInfo.getBillEntryPairGroup();
            // Couples that never got a group produce no RePriceInfo.
            if (group == null) {
                continue;
            }

            DynamicObject rowEntry = coupleInfo.getRowInfo().getRow();

            PricingInfo pricingInfo = group.getPricingInfo();
            SettlePricingInfo settlePricingInfo = group.getSettlePricingInfo();
            // Success needs both pricing infos to be present and the group to report success; a
            // missing info fails the row even when isSuccess is true.
            boolean success = pricingInfo != null && settlePricingInfo != null && group.isSuccess();

            // Defaults when pricing produced nothing: tax rate id 0, empty source and zero prices.
            long taxRateId = settlePricingInfo != null ? settlePricingInfo.getTaxrateId() : 0;
            String settleSource = pricingInfo != null ? pricingInfo.getSettleSource() : "";
            long priceRuleId = group.getMatchedPriceRuleId();
            long priceRuleEntryId = group.getMatchedPriceRuleEntryId();
            BigDecimal price = pricingInfo != null ? pricingInfo.getPrice() : BigDecimal.ZERO;
            BigDecimal taxPrice = pricingInfo != null ? pricingInfo.getTaxPrice() : BigDecimal.ZERO;

            // 人工取价：不填充取价结果
            if (isManual) {
                settleSource = "manual";
                price = BigDecimal.ZERO;
                taxPrice = BigDecimal.ZERO;
            }

            Object oldSrcObj = rowEntry.get("settlepricesrc_old");
            String oldSettleSource = oldSrcObj != null ? oldSrcObj.toString() : "";
            // For rows previously priced by acp, the row's old source, tax rate and price rule
            // replace the pricing result. The rule id becomes 0 when the old rule is not a
            // DynamicObject, while the tax rate id keeps its looked-up value in that case; the
            // rule entry id is not replaced.
            if ("acp".equals(oldSettleSource)) {
                Object taxRateOldObj = rowEntry.get("taxrate_old");
                taxRateId = taxRateOldObj instanceof DynamicObject ? ((DynamicObject) taxRateOldObj).getLong("id") : taxRateId;
                settleSource = oldSettleSource;
                Object oldRuleObj = rowEntry.get("pricerule_old");
                priceRuleId = oldRuleObj instanceof DynamicObject ? ((DynamicObject) oldRuleObj).getLong("id") : 0;

            }

            BigDecimal settlePrice = settlePricingInfo != null ? settlePricingInfo.getSettlePrice() : BigDecimal.ZERO;
            BigDecimal settleTaxPrice = settlePricingInfo != null ? settlePricingInfo.getSettleTaxPrice() : BigDecimal.ZERO;

            // 人工取价仍取调整后结算价（需要用税率换算）
            if (isManual && taxRateId != 0) {
                BigDecimal taxRate = getTaxRateFromRow(settlePricingInfo);
                int precision = getPricePrecisionFromRow(rowEntry);
                boolean isTax = rowEntry.getBoolean("istax");
                if (isTax) {
                    BigDecimal manualTaxPrice = rowEntry.getBigDecimal("settletaxprice");
                    settleTaxPrice = manualTaxPrice != null ? manualTaxPrice : BigDecimal.ZERO;
                    settlePrice = calcPriceFromTaxPrice(settleTaxPrice, taxRate, precision);
                } else {
                    BigDecimal manualPrice = rowEntry.getBigDecimal("settleprice");
                    settlePrice = manualPrice != null ? manualPrice : BigDecimal.ZERO;
                    settleTaxPrice = calcTaxPriceFromPrice(settlePrice, taxRate, precision);
                }
            }

            // 构建 RePriceInfo
            RePriceInfo tag = new RePriceInfo();
            // Ties the result to the settlement row by the row's id.
            tag.setPriceDetailId(rowEntry.getLong("id"));

            // 供需单据信息
            BillEntryKey supplyEntry = group.getSupplyEntry();
            if (supplyEntry != null) {
                // Tax-rate recalc info goes only to an im_saloutbill supply bill and never for acp
                // rows, while currency info goes to every im_saloutbill supply bill.
                if ("im_saloutbill".equals(supplyEntry.getBillEntityId()) && !"acp".equals(oldSettleSource)) {
                    appendTaxRateInfoFromRow(supplyEntry.getRecalInofs(), taxRateId, settlePricingInfo);
                }
                if ("im_saloutbill".equals(supplyEntry.getBillEntityId())) {
                    appendCurrencyInfo(supplyEntry.getRecalInofs(), supplyEntry.getBasecurrency(), rowEntry);
                }
                tag.getSupBills()
                        .add(RePriceBillInfo.ofSupply(supplyEntry.getBillEntityId(), supplyEntry.getBillId(), supplyEntry.getEntryId(),
                                supplyEntry.getRecalInofs()));
            }
            for (BillEntryKey demEntry : group.getDemandEntries()) {
                // Same rule on the demand side, applied to each im_purinbill demand bill.
                if ("im_purinbill".equals(demEntry.getBillEntityId()) && !"acp".equals(oldSettleSource)) {
                    appendTaxRateInfoFromRow(demEntry.getRecalInofs(), taxRateId, settlePricingInfo);
                }
                if ("im_purinbill".equals(demEntry.getBillEntityId())) {
                    appendCurrencyInfo(demEntry.getRecalInofs(), demEntry.getBasecurrency(), rowEntry);
                }
                tag.getDemBills()
                        .add(RePriceBillInfo.ofDemand(demEntry.getBillEntityId(), demEntry.getBillId(), demEntry.getEntryId(), demEntry.getRecalInofs()));
            }

            BigDecimal addnRatio = BigDecimal.ZERO;
            BigDecimal addnFixedPrice = BigDecimal.ZERO;
            // The surcharge ratio and fixed amount come from the matched price-rule entry and stay
            // zero when no entry matched.
            if (group.getMatchedPriceRuleEntryObj() != null) {
                addnRatio = group.getMatchedPriceRuleEntryObj().getBigDecimal("addnratio");
                addnFixedPrice = group.getMatchedPriceRuleEntryObj().getBigDecimal("addnfixedprice");
            }

            tag.setPriceRuleId(priceRuleId);
            tag.setPriceRuleEntryId(priceRuleEntryId);
            tag.setSettleSource(settleSource);
            tag.setPricingCurrency(pricingInfo != null ? pricingInfo.getPricingCurrency() : 0);
            tag.setPricingUnit(pricingInfo != null ? pricingInfo.getPricingUnit() : 0);
            tag.setPrice(price);
            tag.setTaxPrice(taxPrice);
            tag.setCostPricing(pricingInfo != null ? pricingInfo.getCostPricing() : BigDecimal.ZERO);
            Object settleCurrencyVal = rowEntry.get("settlecurrency");
            long tagSettleCurrency = settleCurrencyVal instanceof DynamicObject ? ((DynamicObject) settleCurrencyVal).getLong("id") : 0;
            tag.setSettleCurrency(tagSettleCurrency);
            tag.setExrateDate(rowEntry.getDate("exratedate"));
            tag.setSettleUnit(settlePricingInfo != null ? settlePricingInfo.getSettleUnitId() : 0);
            tag.setSettlePrice(settlePrice);
            tag.setSettleTaxPrice(settleTaxPrice);
            tag.setTaxrateId(taxRateId);
            tag.setAddnRatio(addnRatio);
            tag.setAddnFixedPrice(addnFixedPrice);
            // priceMode is 1 for manual and 0 for formula pricing.
            String priceMode = isManual ? "1" : "0";
            tag.setPriceMode(priceMode);

            tag.setResult(success);
            tag.setFailReason(group.getFailReason());
            // Records the user of the current request context as the operator.
            tag.setOperatorId(RequestContext.get().getCurrUserId());

            // Attaching the result to the couple is how execute's caller and the confirm
            // executor's success filter read it.
            coupleInfo.setRePriceInfo(tag);
        }
    }

    // ==================== 私有辅助方法 ====================

    /** 从结算取价信息中获取税率值 */
    private static BigDecimal getTaxRateFromRow(SettlePricingInfo settlePricingInfo) {
        // Reads the taxrate field of the tax-rate object and returns zero when the info, its
        // tax-rate object or the field is missing.
        if (settlePricingInfo != null && settlePricingInfo.getTaxRate() != null) {
            BigDecimal rate = settlePricingInfo.getTaxRate().getBigDecimal("taxrate");
            return rate != null ? rate : BigDecimal.ZERO;
        }
        return BigDecimal.ZERO;
    }

    /** 从行对象中获取价格精度 */
    private static int getPricePrecisionFromRow(DynamicObject rowEntry) {
        Object currencyObj = rowEntry.get("settlecurrency");
        if (currencyObj instanceof DynamicObject) {
            int precision = ((DynamicObject) currencyObj).getInt("priceprecision");
            // Falls back to 10 decimal places when the settle currency is absent or its price
            // precision is not positive.
            return precision > 0 ? precision : 10;
        }
        return 10;
    }

    /** 追加税率信息 */
    private static void appendTaxRateInfoFromRow(Map<String, Object> recalInfos, long taxRateId, SettlePricingInfo settlePricingInfo) {
        // Stores the id and the rate value side by side in the recalc map, overwriting any earlier
        // values under these keys.
        recalInfos.put("taxrateid", taxRateId);
        BigDecimal rate = getTaxRateFromRow(settlePricingInfo);
        recalInfos.put("taxrate", rate);
    }

    /** 从行对象追加币种信息 */
    private static void appendCurrencyInfo(Map<String, Object> recalInfos, long basecurrency, DynamicObject rowEntry) {
        // Records the bill's base currency next to the row's settle currency id, which is 0 when
        // the row has none.
        recalInfos.put("currency", basecurrency);
        Object settleCurrencyVal = rowEntry.get("settlecurrency");
        long settleCurrencyId = settleCurrencyVal instanceof DynamicObject ? ((DynamicObject) settleCurrencyVal).getLong("id") : 0;
        recalInfos.put("settlecurrency", settleCurrencyId);
    }

    /** 结算价计算含税结算价 */
    private static BigDecimal calcTaxPriceFromPrice(BigDecimal price, BigDecimal taxRate, int pricePrecision) {
        if (price == null) {
            return BigDecimal.ZERO;
        }
        // The percentage becomes a fraction with two more decimals than the rate: 13 becomes 0.13,
        // so the multiplier is 1.13 and a price of 100 becomes 113.00 at precision 2. A null price
        // yields zero.
        BigDecimal rate = BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100.0"), taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP));
        return price.multiply(rate).setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
    }

    /** 含税结算价计算结算价 */
    private static BigDecimal calcPriceFromTaxPrice(BigDecimal taxPrice, BigDecimal taxRate, int pricePrecision) {
        if (taxPrice == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100.0"), taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP));
        // The multiplier is zero only for a rate of -100, and that case returns zero instead of
        // dividing by zero; otherwise 113 divided by 1.13 at precision 2 gives 100.00.
        if (rate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return taxPrice.divide(rate, pricePrecision, BigDecimal.ROUND_HALF_UP);
    }
}
