/*
 * Fills actual prices into pricing couples from cost records that are fetched in one remote call.
 * handleActualPricing collects the demand entry ids of the demand couples and the supplier entry
 * ids of the supplier-only couples. It sends them in a single request to the "fi"/"cal"
 * CostRecordCostUpdateService and indexes the returned rows by "bizbillentryid". Demand couples
 * then take material cost and supplier-only couples take actual cost. Any couple without a
 * matching row, or all couples when the response is empty, get the cost-record-missing fail
 * reason.
 */
package kd.scmc.ism.business.actprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;
import kd.scmc.ism.common.model.entity.actualprice.AcutalPriceCoupleInfo;
import kd.scmc.ism.lang.ModelLang;

public class CalPricingHelper {
    public static final Log log = LogFactory.getLog(CalPricingHelper.class);

    public static void handleActualPricing(List<AcutalPriceCoupleInfo> demandInfos,
        List<AcutalPriceCoupleInfo> onlySupplierInfos) {
        // The set merges repeated ids, so an entry id present in both lists is requested only
        // once.
        Set<Object> bizbillentryidsSet = new HashSet<>(16);
        for (AcutalPriceCoupleInfo info : demandInfos) {
            ActualPriceEntryInfo demInfo = info.getDemInfo();
            bizbillentryidsSet.add(demInfo.getEntryId());
        }
        for (AcutalPriceCoupleInfo info : onlySupplierInfos) {
            ActualPriceEntryInfo supInfo = info.getSupInfo();
            bizbillentryidsSet.add(supInfo.getEntryId());
        }

        // With no ids there is no remote call, and no couple gets a price or a fail reason.
        if (bizbillentryidsSet.isEmpty()) {
            return;
        }

        Map<String, Object> param = new HashMap<>(16);
        param.put("bizbillentryids", bizbillentryidsSet);
        param.put("ismainaccount", true);

        List<Map<String, Object>> result = new ArrayList<>(16);
        try (TraceSpan span = Tracer.create("ism.CalPricingHelper", "CostRecordCostUpdateService")) {
            // The unchecked cast expects the service to return a list of row maps. The assignment
            // replaces the empty default list, so a null reply reaches the check below.
            result = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CostRecordCostUpdateService", "getRecordCost", new Object[] {param});
            log.info("取价返回结果：" + result);
        }

        // A null or empty reply fails every couple in both lists, not only the ones whose ids are
        // absent.
        if (result == null || result.isEmpty()) {
            log.info("返回结果为空，请求参数：" + param);
            for (AcutalPriceCoupleInfo info : demandInfos) {
                info.setFailReason(ModelLang.acpCostRecordNotExist());
            }
            for (AcutalPriceCoupleInfo info : onlySupplierInfos) {
                info.setFailReason(ModelLang.acpCostRecordNotExist());
            }
            return;
        }
        Map<Long, Map<String, Object>> entryIdToResult = new HashMap<>(16);
        for (Map<String, Object> stringObjectMap : result) {
            // The cast unboxes the value, so a row whose "bizbillentryid" is null throws here.
            // When two rows share an id, the later row replaces the earlier one.
            long entryId = (long)stringObjectMap.get("bizbillentryid");
            entryIdToResult.put(entryId, stringObjectMap);
        }

        for (AcutalPriceCoupleInfo info : demandInfos) {
            ActualPriceEntryInfo demInfo = info.getDemInfo();
            Map<String, Object> pricingInfo = entryIdToResult.get(demInfo.getEntryId());
            if (pricingInfo != null) {
                // Only demand couples read this key: a non-null "errorreason" becomes the fail
                // reason, and no material price is set.
                Object erroreason = pricingInfo.get("errorreason");
                if (erroreason != null) {
                    // 业务错误信息
                    info.setFailReason(erroreason.toString());
                    continue;
                }
                pricingMaterialCost(info, pricingInfo);
                continue;
            }

            info.setFailReason(ModelLang.acpCostRecordNotExist());
        }

        for (AcutalPriceCoupleInfo info : onlySupplierInfos) {
            ActualPriceEntryInfo supInfo = info.getSupInfo();
            Map<String, Object> pricingInfo = entryIdToResult.get(supInfo.getEntryId());
            if (pricingInfo != null) {
                pricingActualCostWithAddition(info, pricingInfo);
                continue;
            }

            info.setFailReason(ModelLang.acpCostRecordNotExist());
        }

    }

    /**
     * Sets the unit and total actual cost, with additions, on a supplier-only couple. A missing
     * "baseunit" becomes 0. A null "unitactualcost" fails the couple, with the whole row appended
     * to the message. A null "actualcost" or "localcurrency" is passed on unchanged.
     */
    private static void pricingActualCostWithAddition(AcutalPriceCoupleInfo info, Map<String, Object> pricingInfo) {
        BigDecimal actualcost = (BigDecimal)pricingInfo.get("actualcost");
        BigDecimal unitActualcost = (BigDecimal)pricingInfo.get("unitactualcost");
        Long currencyid = (Long)pricingInfo.get("localcurrency");
        Long baseUnit = (Long)pricingInfo.get("baseunit");
        if (baseUnit == null) {
            baseUnit = 0L;
        }

        if (unitActualcost == null) {
            // 价表为空
            info.setFailReason(ModelLang.acpPricingIsEmpty() + pricingInfo);
        } else {
            info.setActualPriceInfoWithAddition(currencyid, baseUnit, unitActualcost, actualcost);
        }
    }

    /**
     * Sets the unit and total material cost on a demand couple, with "baseunit" defaulting to 0.
     * Unlike the supplier path, a null unit cost is handed to setMaterialPriceInfo as is rather
     * than failing here.
     */
    private static void pricingMaterialCost(AcutalPriceCoupleInfo info, Map<String, Object> pricingInfo) {
        BigDecimal materialcost = (BigDecimal)pricingInfo.get("materialcost");
        BigDecimal unitMaterialcost = (BigDecimal)pricingInfo.get("unitmaterialcost");
        Long currencyid = (Long)pricingInfo.get("localcurrency");
        Long baseUnit = (Long)pricingInfo.get("baseunit");
        if (baseUnit == null) {
            baseUnit = 0L;
        }

        info.setMaterialPriceInfo(currencyid, baseUnit, unitMaterialcost, materialcost);
    }

}
