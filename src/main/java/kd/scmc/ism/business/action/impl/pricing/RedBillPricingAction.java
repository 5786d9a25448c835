/*
 * Prices red-direction bill pairs from the matching blue-direction settlement when the background
 * parameter ism_priceredbill is true. isSkipAction must run first, because its filter fills
 * coupleSettleBillsModels with the red pairs that still need pricing, and doAction works only on
 * that list. execute then reads blue settle log entries with the same supplier org, demand org and
 * group number. It drops entries whose source already has an acp price detail, and keeps one
 * settle bill per path in supplyPath2BillId. It loads those bills, copies currency and
 * exchange-rate date onto each red pair, and copies prices, unit and tax rate onto entries matched
 * by group sequence.
 */
package kd.scmc.ism.business.action.impl.pricing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * <p>红字单据取对应蓝字单据的价格定价
 */
public class RedBillPricingAction extends AbstractPricingAction {

    private static final Log log = LogFactory.getLog(RedBillPricingAction.class);
    /**
     * Logical field names resolved through the settle bill mapping to each bill type's source
     * fields; names with no mapping are not queried.
     */
    private final static String[] QUERY_FIELD = {"settlecy","exratedate","price","priceandtax",
            "taxrateid","unit","material","groupnumber","groupseq","mainbizorg"};
    /**
     * Maps a supplier-demand-group key to the blue settle bill chosen for that path; filled in
     * execute and read in setCoupleBillValue, so both must build keys the same way.
     */
    private Map<String, Long> supplyPath2BillId = new HashMap<>();
    /**
     * Red pairs selected by coupleBillModelFilter; the only pairs this action prices.
     */
    private List<CoupleSettleBillsModel> coupleSettleBillsModels = new ArrayList<>();

    @Override
    protected boolean isSkipAction() {
        // Because || short-circuits, the filter runs, and the red list is filled, only when the
        // parent does not already skip; an empty list means skip.
        return super.isSkipAction() || this.coupleBillModelFilter();
    }

    @Override
    protected void doAction() {
        if (!this.coupleSettleBillsModels.isEmpty())
            this.execute(this.coupleSettleBillsModels);
    }

    private boolean coupleBillModelFilter(){
        ISMRequestContext reqContext = this.getReqContext();
        String paramValue = reqContext.getBackGroundParamValue("ism_priceredbill");
        boolean getRedBillPrice = false;
        if (StringUtils.isNotEmpty(paramValue)) {
            // Value is trimmed and lower-cased, so " TRUE " turns the feature on; an empty value
            // or any value other than true leaves it off and nothing is collected.
            paramValue = paramValue.trim().toLowerCase();
            log.info("后台参数ism_priceredbill的值为：" + paramValue);
            getRedBillPrice = Boolean.parseBoolean(paramValue);
        }
        if (getRedBillPrice && reqContext != null){
            List<CoupleSettleBillsModel> supDemBillInfos = reqContext.getSupDemBillInfos();
            for (CoupleSettleBillsModel billModel : supDemBillInfos){
                // Direction comes from the settle log of the pair's source bill; only pairs with
                // direction R that still need pricing are kept.
                String bizDirect = reqContext.getLog(billModel.getSrcBillModel().getId()).getDataLog().getString("direction");
                if (billModel.isPricing() && "R".equals(bizDirect))
                    coupleSettleBillsModels.add(billModel);
            }
        }
        return coupleSettleBillsModels.isEmpty();
    }

    private void execute(List<CoupleSettleBillsModel> supDemBillInfos){
        Set<Long> supplyOrgId = new HashSet<>(16);
        Set<Long> demandOrgId = new HashSet<>(16);
        Set<String> groupNumValue = new HashSet<>();
        for(CoupleSettleBillsModel cpModel : supDemBillInfos) {
            supplyOrgId.add(cpModel.getSupplierId());
            demandOrgId.add(cpModel.getDemandId());
            // Group number comes from the supplier bill, or from the demand bill when there is no
            // supplier bill; empty numbers are not collected.
            SettleBillModel virtualBillModel = cpModel.getSupBillModel() != null ? cpModel.getSupBillModel() :
                    cpModel.getDemBillModel();
            if (virtualBillModel != null){
                String groupNum = (String) virtualBillModel.getValue("groupnumber");
                if (StringUtils.isNotEmpty(groupNum))
                    groupNumValue.add(groupNum);
            }
        }
        DynamicObjectCollection collection = querySettleLog(supplyOrgId, demandOrgId, groupNumValue);
        // No group number, or no blue log entry found, leaves every red pair unpriced by this
        // action.
        if (collection == null || collection.isEmpty()){
            log.info("根据成组号：" + groupNumValue + "没有查询到结算路径为正向的结算记录");
            return;
        }
        Set<Long> existProfitTableBillId = queryProfitTable(collection);
        Map<String, Set<Long>> billType2Id  = new HashMap<>(16);
        for(DynamicObject logEntry : collection){
            // Skips log entries whose source already has an acp price detail of type 0, so those
            // blue prices are not reused.
            if (existProfitTableBillId.contains(logEntry.getLong("sourceid")))
                continue;
            Long settleBillId = logEntry.getLong("settlebillid");
            String settleBillType = logEntry.getString("settlebilltype");
            String groupNumber = logEntry.getString("groupnumber");
            Long curSupplyOrgId = logEntry.getLong("esupsettleorg");
            Long curDemandOrgId = logEntry.getLong("edemandorg");
            String key = buildKey(curSupplyOrgId,curDemandOrgId,groupNumber);
            // Entries arrive newest first, so the first entry per key wins; example: two blue logs
            // for 100-200-G1 keep the settlebillid of the more recently created one.
            if (!this.supplyPath2BillId.containsKey(key)){
                CommonUtils.mapGetSetValue(billType2Id,settleBillType).add(settleBillId);
                this.supplyPath2BillId.put(key,settleBillId);
            }
        }
        Map<Long, SettleBillModel> blueSrcBillModel = this.buildGroupBillModel(billType2Id);
        this.setCoupleBillValue(blueSrcBillModel, supDemBillInfos);
    }

    private DynamicObjectCollection querySettleLog(Set<Long> supplyOrgId, Set<Long> demandOrgId, Set<String> groupNum){
        // With no group numbers the IN filter could match nothing, so the query is skipped and
        // null returned, which the caller treats like an empty result.
        if (groupNum.isEmpty()){
            return null;
        }
        String queryFields =  SettleLogConsts.buildEntryFields("settlebilltype",
                "settlebillid", "edemandorg", "esupsettleorg",
                "groupnumber");
        queryFields = queryFields.concat(",sourceid");
        QFilter settleLogFilter = new QFilter("entryentity.groupnumber",
                "in", groupNum).and("entryentity.esupsettleorg", "in", supplyOrgId)
                .and("entryentity.edemandorg", "in", demandOrgId)
                .and("direction", "=", "B");
        return QueryServiceHelper.query("ism_settlelog",queryFields, settleLogFilter.toArray(),"createdate desc");
    }

    /**
     * Example: supplier 100, demand 200, group G1 gives 100-200-G1; a null group number is
     * appended as the text null.
     */
    private String buildKey(long supplyOrg,long demandOrg,String groupNumber){
        StringBuilder sb = new StringBuilder();
        sb.append(supplyOrg).append('-');
        sb.append(demandOrg).append('-');
        sb.append(groupNumber);
        return sb.toString();
    }

    /**
     * Runs one load per bill type and keys each model by bill primary key, matching the
     * settlebillid values stored in supplyPath2BillId.
     */
    private Map<Long,SettleBillModel> buildGroupBillModel(Map<String,Set<Long>> billType2Id){
        Map<Long, SettleBillModel> groupBillModel = new HashMap<>(16);
        SettleBillMapCfg mapCfg = this.getServiceContext().getMapCfg();

        for (Map.Entry<String,Set<Long>> entry : billType2Id.entrySet()) {
            DynamicObject[] bills = this.querySrcSettleBillInfo(entry.getKey(), entry.getValue());
            for (DynamicObject bill : bills)
                groupBillModel.put(DynamicObjectUtil.getPkValue(bill), SettleBillModel.build(bill, mapCfg));
        }
        return groupBillModel;
    }

    private DynamicObject[] querySrcSettleBillInfo(String entryNumber, Set<Long> ids){
        SettleBillMapCfg mapCfg = this.getServiceContext().getMapCfg();
        Set<String> fields = new HashSet<>(16);
        fields.add("id");
        // The entry id field is requested through the mapped entry key so entry rows come back and
        // can be paired by group sequence.
        fields.add(mapCfg.getFieldKey(entryNumber,"billentry").concat(".").concat("id"));
        for (String queryField : QUERY_FIELD){
            String fieldInfo = mapCfg.getFieldSrcKey(entryNumber,queryField);
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldInfo))
                fields.add(fieldInfo);
        }
        return BusinessDataServiceHelper.load(entryNumber, CommonUtils.transToStr(fields), new QFilter("id",
                "in",ids).toArray());
    }

    /**
     * Pairs whose path has no chosen blue bill, or whose bill did not load, are left unpriced.
     */
    private void setCoupleBillValue(Map<Long,SettleBillModel> blueSrcBillModel,
                                    List<CoupleSettleBillsModel> supDemBillInfos){
        StringBuilder priceLog = new StringBuilder();
        for (CoupleSettleBillsModel cpModel : supDemBillInfos){
            Long demandOrgId = cpModel.getDemandId();
            Long supplyOrgId = cpModel.getSupplierId();
            // The key uses the group number of the first entry of the supplier (else demand) bill;
            // it must equal the blue log entry's group number for the lookup to hit.
            String groupNumber = this.getGroupNumberByModel(cpModel);
            String supKey = this.buildKey(supplyOrgId, demandOrgId, groupNumber);
            Long curSupBillId = this.supplyPath2BillId.get(supKey);
            if (curSupBillId != null){
                SettleBillModel srcSupModel = blueSrcBillModel.get(curSupBillId);
                if (srcSupModel != null){
                    this.setValue(srcSupModel, cpModel, priceLog);
                    priceLog.append("\n");
                }
            }
        }
        log.info("红单取对应的蓝单价格信息：" + priceLog);
    }

    private String getGroupNumberByModel(CoupleSettleBillsModel cpModel){
        SettleBillModel billModel = cpModel.getSupBillModel() != null ? cpModel.getSupBillModel() : cpModel.getDemBillModel();
        if (billModel != null)
            return getGroupNumberByEntryModel(billModel);
        return null;
    }

    /**
     * Returns null when the bill has no entries; the key then ends in null.
     */
    private String getGroupNumberByEntryModel(SettleBillModel model){

        List<SettleBillEntryModel> entryModels = model.getEntries();
        if (!entryModels.isEmpty())
            return (String) entryModels.get(0).getValue("groupnumber");
        return null;
    }

    private void setValue(SettleBillModel srcSupBillModel,CoupleSettleBillsModel cpModel, StringBuilder priceLog){
        // 结算币种
        DynamicObject settleCurrency = (DynamicObject) srcSupBillModel.getValueFromSrcObj("settlecy");
        Long currencyId = DynamicObjectUtil.getPkValue(settleCurrency);
        cpModel.setSettleCurrencyId(currencyId);
        Date date = (Date) srcSupBillModel.getValueFromSrcObj("exratedate");
        cpModel.setExRateDate(date);// 定价因子：汇率日期
        priceLog.append("settlecurrency：").append(currencyId).append("，")
                .append("exrateData：").append(date).append("\n");
        // The pair is marked priced from the blue bill before its entries are processed.
        cpModel.markPriced(PricingLang.priceBlueBill());
        this.setEntryValue(srcSupBillModel, settleCurrency, cpModel, priceLog);
    }

    private void setEntryValue(SettleBillModel srcSupBillModel,DynamicObject settleCurrency,
                               CoupleSettleBillsModel cpModel, StringBuilder priceLog){
        // Blue entries indexed by group sequence; red entries are paired with blue ones by that
        // value alone.
        Map<String,SettleBillEntryModel> supMap = this.parseGroupSeq(srcSupBillModel);
        for (CoupleSettleBillEntriesModel cpEntryModel : cpModel.getEntries()){
            String groupSeq = (String) cpEntryModel.getValue("groupseq");
            SettleBillEntryModel entryModel = supMap.get(groupSeq);
            // Red entries with no blue entry of the same group sequence are left unpriced.
            if (entryModel == null)
                continue;
            BigDecimal priceTax = (BigDecimal)entryModel.getValueFromSrcObj("priceandtax");// 定价因子：含税单价
            BigDecimal price = (BigDecimal)entryModel.getValueFromSrcObj("price");// 定价因子：无税单价
            Long priceUnit = DynamicObjectUtil.getPkValue((DynamicObject) entryModel.getValue("unit"));// 定价因子：单位
            cpEntryModel.setPriceUnit(priceUnit);
            // Each missing price falls back to the other; example: priceandtax null and price 10
            // sets both to 10. When both are null, both stay null.
            if (priceTax == null) {
                priceTax = price;
            }
            if (price == null) {
                price = priceTax;
            }
            cpEntryModel.setPriceCurrencyId(DynamicObjectUtil.getPkValue(settleCurrency));
            cpEntryModel.setRePriceWithTax(priceTax);
            cpEntryModel.setRePrice(price);
            DynamicObject taxRateObj = (DynamicObject) entryModel.getValueFromSrcObj("taxrateid");// 定价因子：税率
            cpEntryModel.setTaxRateId(DynamicObjectUtil.getPkValue(taxRateObj));
            priceLog.append("entryId：").append(entryModel.getObj().getPkValue()).append("，")
                    .append("price：").append(price).append("，")
                    .append("priceAndTax：").append(priceTax)
                    .append("\n");
            cpEntryModel.markPriced(PricingLang.priceBlueBill());
        }
    }

    /**
     * Entries with an empty group sequence are left out; when two entries share one, the later
     * entry overwrites the earlier.
     */
    private Map<String,SettleBillEntryModel> parseGroupSeq(SettleBillModel billModel){
        Map<String, SettleBillEntryModel> groupSeqMap = new HashMap<>(16);
        List<SettleBillEntryModel> entryModels = billModel.getEntries();
        for (SettleBillEntryModel entryModel : entryModels){
            String groupSeq = (String) entryModel.getValueFromSrcObj("groupseq");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(groupSeq))
                groupSeqMap.put(groupSeq,entryModel);
        }
        return  groupSeqMap;
    }

    /**
     * 查询结算价格明细中价格类型为0且价格来源为acp的来源单据id
     */
    private Set<Long> queryProfitTable(DynamicObjectCollection settleLog){
        // The same set first carries every log source id into the filter, then is cleared and
        // refilled with only the srcids that have a type 0 acp price detail.
        Set<Long> sourceId = new HashSet<>(settleLog.size());
        settleLog.forEach(log -> sourceId.add(log.getLong("sourceid")));
        QFilter[] filter = new QFilter[]{new QFilter("srcid", "in", sourceId),
                new QFilter("pricetype", "=", "0"),
                new QFilter("settlepricesrc","=","acp")};
        DynamicObjectCollection profitTable = QueryServiceHelper.query("ism_settlepricedetail",
                "srcid", filter);
        sourceId.clear();
        profitTable.forEach(table -> sourceId.add(table.getLong("srcid")));
        return sourceId;
    }
}
