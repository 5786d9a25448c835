/*
 * Recalculates amounts on each settle bill generated in this request, choosing the calculation by
 * the bill's entity name. Out bills flagged as not recalculated are left alone unless the request
 * parameter allows recalculation. Afterwards, when the "acp_price_sync" custom parameter is set,
 * acp fee-settlement entry amounts are synced onto the paired bill entries.
 */
package kd.scmc.ism.business.action.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.actprice.recal.EntryDecimalFieldSync;
import kd.scmc.ism.business.helper.algorithm.TaxAlgorithmForBotp;
import kd.scmc.ism.business.helper.recalprice.OrderBillAmountReCalHelper;
import kd.scmc.ism.business.helper.recalprice.arap.ApBillAmountReCalHelper;
import kd.scmc.ism.business.helper.recalprice.arap.ArBillAmountReCalHelper;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.model.pricetable.CouplePricingInfo;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 对生成的账单结果，重新计算
 */
public class GeneratedBillRecalAction extends AbstractSettleAction {

    @Override
    protected boolean isSkipAction() {
        // Skipped when the request produced no generated bills.
        return super.isSkipAction() || getReqContext().getGenerateBillModels().isEmpty();
    }

    @Override
    protected void doAction() {
        ISMRequestContext reqContext = getReqContext();
        Map<Long, SettleBillModel> generateBillModels = reqContext.getGenerateBillModels();
        // 参数，外部单据是否重算金额
        boolean recalOutBill = reqContext.getParamManager().isRecalOutBill();

        for (SettleBillModel billModel : generateBillModels.values()) {
            // An out bill flagged isOutBillNoRecal is recalculated only when the recalOutBill
            // parameter is true.
            if (billModel.isOutBillNoRecal() && !recalOutBill) {
                log.info("跳过对" + billModel.getBillEntityType() + "单据的重算");
                continue;
            }
            DynamicObject data = billModel.getObj();
            String type = data.getDataEntityType().getName();
            // Inbound, outbound and completion inbound bills use TaxAlgorithmForBotp, and transfer
            // bills use calByAlgorithm. Orders, AP bills and AR bills use their own helpers. Any
            // other entity type is left unchanged.
            switch (type) {
                case "im_purinbill":
                case "im_saloutbill":
                case "im_mdc_omcmplinbill":
                    TaxAlgorithmForBotp algo = new TaxAlgorithmForBotp(data);
                    algo.reCalFields();
                    break;
                case "im_transinbill":
                case "im_transoutbill":
                    calByAlgorithm(billModel);
                    break;

                // 针对两种订单，重新计算金额信息
                case "sm_salorder":
                case "pm_purorderbill":
                    OrderBillAmountReCalHelper.orderBillAmountReCal(data);
                    break;
                case "ap_finapbill":
                	ApBillAmountReCalHelper.apBillAmountReCal(data);
                    break;
                case "ar_finarbill":
                	ArBillAmountReCalHelper.arBillAmountReCal(data);
                    break;
                default:
                    break;

            }
        }
        // 费用调差的金额同步处理
        handleAcpBillRecal();
    }

    /**
     * 对于费用结算，将结算单的分录金额同步到配对的单据分录
     * <p>
     * 只处理：仅含一张单据的配对、结算来源为 acp 的分录
     */
    private void handleAcpBillRecal() {
        // Runs only when the parameter equals the String "true"; a Boolean value fails this equals
        // check.
        Object acpPriceSync = getReqContext().getCustomParam("acp_price_sync");
        if (acpPriceSync == null || !"true".equals(acpPriceSync)) {
            return;
        }
        List<CoupleSettleBillsModel> supDemBillInfos = getReqContext().getSupDemBillInfos();
        for (CoupleSettleBillsModel coupleSettleBillsModel : supDemBillInfos) {
            List<SettleBillModel> models = coupleSettleBillsModel.getModels();
            // Only pairs holding exactly one bill model are synced.
            if (models.size() != 1) {
                continue;
            }
            List<CoupleSettleBillEntriesModel> entries = coupleSettleBillsModel.getEntries();
            for (CoupleSettleBillEntriesModel entryModel : entries) {
                PricingInfo pricingInfo = entryModel.getPricingInfo();
                // Skips entries whose pricing info is not a CouplePricingInfo or whose settle
                // source is not "acp".
                if (!(pricingInfo instanceof CouplePricingInfo))
                    continue;
                CouplePricingInfo couplePricingInfo = (CouplePricingInfo) pricingInfo;
                if (!"acp".equals(pricingInfo.getSettleSource())) {
                    continue;
                }
                SettleBillEntryModel cpEntryModel = couplePricingInfo.getEntryModel();
                // A fresh sync object is set up per entry. Its currency info comes from the paired
                // entry's bill and the couple object, with rates from the exchange rate cache
                // service.
                EntryDecimalFieldSync sync = new EntryDecimalFieldSync();
                sync.initCurrencyInfo(cpEntryModel.getBillModel().getObj(),coupleSettleBillsModel.getObj(),
                        getServiceContext().getService(ExRateCacheMapper.class));
                sync.checkAndsnycEntryValues(cpEntryModel.getObj(),entryModel.getObj());
            }
        }
    }

    /**
     * Picks the price field by the bill's istax flag, where a missing flag counts as false and
     * selects "price". It batch-calculates all entries and copies every returned key and value
     * onto the entry at the same index, so the result list must line up with the entries one to
     * one.
     */
    private void calByAlgorithm(SettleBillModel billModel) {
        DynamicObjectCollection entires = billModel.getObj().getDynamicObjectCollection(billModel.getEntryKeyField());
        String billEntityType = billModel.getBillEntityType();
        SettleBillMapCfg mapCfg = billModel.getMapCfg();

        boolean isTax = billModel.getValueWithDef("istax",false);
        String priceKey = null;
        if ( isTax ) {
            priceKey = mapCfg.getFieldKey(billEntityType,"priceandtax");
        } else {
            priceKey = mapCfg.getFieldKey(billEntityType,"price");
        }
        List<Map<String, Object>> callResult = AlgorithmHelper.batchEntryCalculate(billEntityType, entires,
                priceKey);
        for (int i = 0; i < entires.size(); i++) {
            Map<String, Object> calResult = callResult.get(i);
            DynamicObject entry = (DynamicObject) entires.get(i);
            for (Map.Entry<String, Object> valueEntry : calResult.entrySet()) {
                entry.set(valueEntry.getKey(), valueEntry.getValue());
            }
        }
    }
}
