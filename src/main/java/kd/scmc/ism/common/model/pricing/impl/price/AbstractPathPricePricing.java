/*
 * Prices a settlement entry couple by tying it to the couple of a neighbouring settlement bill on
 * the same generation path. getPrePriceModel reads the source bill's settlement log. It lets the
 * subclass turn the log's direction into an upstream or downstream search, then looks up the
 * couple that holds the bill found, matched on the same source entry. A found pair is registered
 * in the request's path price holder and the entry gets zero prices. Each failure is logged and
 * skips the entry.
 */
package kd.scmc.ism.common.model.pricing.impl.price;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;

/**
 * 基于单据节点的取数（上游取价，下游取价）
 */
public abstract class AbstractPathPricePricing extends AbstractPricePricing {
    /**
     * These are the values getPriceType returns; only PRE_PRICE is tested, so anything else
     * selects the downstream search.
     */
    public static final String PRE_PRICE = "pre";
    public static final String NEXT_PRICE = "next";

    public AbstractPathPricePricing(ISMServiceContext serviceContext) {
        super(serviceContext);
    }

    @Override
    public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models, ISMRequestContext context) {
        Set<Long> ids = new HashSet<>(16);
        for (CoupleSettleBillEntriesModel cpEntryModel : models) {
            //获取基于节点模型的供需组合
            CoupleSettleBillEntriesModel preCpBillModel = getPrePriceModel(pricingkey, context, cpEntryModel);
            if (preCpBillModel == null) {
                continue;
            }
            // Registers the neighbour couple against this one, then writes zero price, zero tax
            // price and currency 0, so the entry gets a PricingInfo and its id is returned as
            // handled.
            context.getPathPrirce().add(preCpBillModel, cpEntryModel);

            setPriceAndLog(BigDecimal.ZERO, BigDecimal.ZERO, 0, cpEntryModel, context.getPricingLogHandler(), pricingkey);
            ids.add(cpEntryModel.getId());
        }
        return ids;
    }

    /*
     * 获取符合条件的供需组合
     */
    protected CoupleSettleBillEntriesModel getPrePriceModel(String pricingkey, ISMRequestContext context, CoupleSettleBillEntriesModel cpEntryModel) {
        PricingLogHandler logHandler = context.getPricingLogHandler();
        SettleBillEntryModel srcEntryModel = cpEntryModel.getSrcBillModel();
        if (srcEntryModel == null) {
            logFailInfo(logHandler, cpEntryModel.getId(), pricingkey, PricingLang.noSrcEntry());
            return null;
        }

        // The settlement log is fetched by source bill id; its header direction picks the search
        // side, and its rows list the path's settlement bills in order.
        long srcBillId = srcEntryModel.getBillModel().getId();
        SettleLogHandler settleLogHandler = (SettleLogHandler) context.getAllLogs().get(srcBillId);
        DynamicObjectCollection dataLogInfo = settleLogHandler.getDataLogInfo();
        DynamicObject dataLog = settleLogHandler.getDataLog();
        String realBizDirect = dataLog.getString("direction");
        Long preBillId = getPreBillId(cpEntryModel, dataLogInfo, realBizDirect);
        if (preBillId == null) {
            logFailInfo(logHandler, cpEntryModel.getId(), pricingkey, getFailReason());
            return null;
        }

        for (CoupleSettleBillsModel cpModel : context.getSupDemBillInfos()) {
            if (cpModel.isContain(preBillId)) {
                // The lookup matches on source entry id; a null result here makes the caller skip
                // the couple with no further log.
                return cpModel.getEntryBySrcEntryId(srcEntryModel.getId());
            }
        }
        logFailInfo(logHandler, cpEntryModel.getId(), pricingkey, PricingLang.preBillNotExist());
        return null;

    }

    protected abstract String getFailReason();

    /*
        根据实际生成方向,获取取价方式 上游取价,下游取价
     */
    protected abstract String getPriceType(String realDirect);

    /*
        获取组合的上游,下游结算单,id
     */
    protected Long getPreBillId(CoupleSettleBillEntriesModel cpEntryModel, DynamicObjectCollection dataLogInfo, String realDirect) {
        String priceType = getPriceType(realDirect);
        if (PRE_PRICE.equals(priceType)) {
            return getPrePriceBillId(cpEntryModel, dataLogInfo);
        } else {
            return getNextPriceBillId(cpEntryModel, dataLogInfo);
        }
    }

    /**
     * Remembers the last supplier or demand row seen. At the row for this couple's supplier or
     * demander bill, it returns that remembered bill only when the group keys match. For rows (g1,
     * 10), (g1, 20) and supplier bill 20, the result is 10; if the match is the first row or
     * follows a g2 row, the result is null.
     */
    private Long getPrePriceBillId(CoupleSettleBillEntriesModel cpEntryModel, DynamicObjectCollection dataLogInfo) {
        CoupleSettleBillsModel billModel = cpEntryModel.getBillModel();
        Long preBillId = null;
        String preGroupKey = null;
        for (DynamicObject dataLogEntry : dataLogInfo) {
            String logType = dataLogEntry.getString("relationtype");
            if (!"supplier".equals(logType) && !"demand".equals(logType)) {
                continue;
            }

            String groupKey = dataLogEntry.getString("groupkey");
            long settelBillId = dataLogEntry.getLong("settlebillid");
            if (billModel.getSupBillModel() != null && billModel.getSupBillModel().getId() == settelBillId || (billModel.getDemBillModel() != null && billModel.getDemBillModel().getId() == settelBillId)) {
                if (groupKey.equals(preGroupKey)) {
                    return preBillId;
                } else {
                    return null;
                }
            }

            preGroupKey = groupKey;
            preBillId = settelBillId;
        }
        return null;
    }

    /**
     * Returns the first row after this couple's own bill that shares its group key. For rows (g1,
     * 20), (g2, 30), (g1, 40) and bill 20, row 30 is skipped and 40 is returned; the result is
     * null when the bill is last in its group or absent.
     */
    private Long getNextPriceBillId(CoupleSettleBillEntriesModel cpEntryModel, DynamicObjectCollection dataLogInfo) {
        CoupleSettleBillsModel billModel = cpEntryModel.getBillModel();
        String curBillGroupKey = null;
        for (DynamicObject dataLogEntry : dataLogInfo) {
            String logType = dataLogEntry.getString("relationtype");
            if (!"supplier".equals(logType) && !"demand".equals(logType)) {
                continue;
            }

            String groupKey = dataLogEntry.getString("groupkey");
            long settelBillId = dataLogEntry.getLong("settlebillid");
            if (billModel.getSupBillModel() != null && billModel.getSupBillModel().getId() == settelBillId || (billModel.getDemBillModel() != null && billModel.getDemBillModel().getId() == settelBillId)) {
                curBillGroupKey = groupKey;
                continue;
            }

            if (curBillGroupKey == null) {
                continue;
            }

            if (!curBillGroupKey.equals(groupKey)) {
                continue;
            }

            return settelBillId;
        }
        return null;
    }
}
