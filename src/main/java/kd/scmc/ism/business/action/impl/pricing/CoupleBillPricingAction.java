/*
 * Gives prices to couple settle bill views in the request that have only a supply or only a demand
 * settle bill, copying them from opposite-side settle bills that carry the same group number.
 * isSkipAction must run before doAction, because it fills groupNumbers, cpIdToKey, onlySupModels
 * and onlyDemModels, which doAction reads. doAction queries settle logs by those group numbers and
 * indexes the settle bill ids they name by a "supplier-demand-group" key. It then loads those
 * bills and, for logs from transfer in or out bills, loads their price detail rows.
 * coupleBillPriceSync matches entries by group sequence and copies currency, exchange-rate date,
 * tax flag, prices, tax rate and gift flag onto each view.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.business.actprice.recal.EntryDecimalFieldSync;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.pricetable.CouplePricingInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/***
 * 出入库关联单据定价行为，出入库关联的结算单价格同步
 *
 */
public class CoupleBillPricingAction extends AbstractPricingAction {

    /*** 需要从定价结果规则表单取的单据字段 **/
    private static final String[] QUERY_FIELD = new String[] { "settlecy", "exratedate", "istax", "price", "priceandtax",
            "taxrateid", "isgift", "groupnumber", "groupseq", "mainbizorg" };

    /*** 需要获取的分录组别标 **/
    private Set<String> groupNumbers = new HashSet<>();

    /*** 合单ID已经对应的KEY * */
    private Map<Long, Set<String>> cpIdToKey = new HashMap<>(16);

    /** 仅有供应结算单的合单视图 **/
    private List<CoupleSettleBillsModel> onlySupModels = new ArrayList<>(16);

    /** 仅有需求结算单的合单视图 **/
    private List<CoupleSettleBillsModel> onlyDemModels = new ArrayList<>(16);

    /**
     * Collecting the group numbers here is a side effect that doAction depends on, and it runs
     * even when the parent class already decides to skip; with no group numbers there is nothing
     * to match against, so the action is skipped.
     */
    @Override
    protected boolean isSkipAction() {
        initNeedCoupleBillPricing();
        return super.isSkipAction() || groupNumbers.isEmpty();
    }

    /*** 获取当前反写请求需要找到的合单信息组别标和构建对应关系 **/
    private void initNeedCoupleBillPricing() {
        ISMRequestContext reqContext = this.getReqContext();
        // A missing request context leaves groupNumbers empty, which makes isSkipAction return
        // true.
        if (reqContext == null) {
            return;
        }
        List<CoupleSettleBillsModel> supDemBillInfos = reqContext.getSupDemBillInfos();
        for (CoupleSettleBillsModel cpModel : supDemBillInfos) {
            SettleBillModel supBillModel = cpModel.getSupBillModel();
            SettleBillModel demBillModel = cpModel.getDemBillModel();
            // Only views that have exactly one side are handled; views with both bills, or with
            // neither, are ignored.
            if (supBillModel != null && demBillModel == null) {
                // Blank group numbers are dropped and the set removes duplicates, so entries with
                // "G1", "G1" and "" give {"G1"}.
                Set<Object> groupNumbs = supBillModel.getValues("groupnumber").stream()
                        .filter(obj -> StringUtils.isNotBlank((Object) obj)).collect(Collectors.toSet());
                // A one-sided view with no group number is not added to onlySupModels, so
                // coupleBillPriceSync never prices it.
                if (!CommonUtils.collectionIsNotEmpty(groupNumbs)) {
                    continue;
                }
                onlySupModels.add(cpModel);
                for (Object groupNumb : groupNumbs) {
                    // One key per group number, e.g. supplier 100, demand 200 and group "G1" give
                    // "100-200-G1"; doAction rebuilds the same format from log fields so the two
                    // sides can be matched.
                    CommonUtils.mapGetSetValue(cpIdToKey, cpModel.getId()).add(buildKey(cpModel, (String) groupNumb));
                    groupNumbers.add((String) groupNumb);
                }
            } else if (supBillModel == null && demBillModel != null) {
                Set<Object> groupNumbs = demBillModel.getValues("groupnumber").stream()
                        .filter(obj -> StringUtils.isNotBlank((Object) obj)).collect(Collectors.toSet());
                if (!CommonUtils.collectionIsNotEmpty(groupNumbs)) {
                    continue;
                }
                onlyDemModels.add(cpModel);
                for (Object groupNumb : groupNumbs) {
                    CommonUtils.mapGetSetValue(cpIdToKey, cpModel.getId()).add(buildKey(cpModel, (String) groupNumb));
                    groupNumbers.add((String) groupNumb);
                }
            }
        }

    }

    @Override
    protected void doAction() {
        // With no matching logs there are no opposite-side bills to copy from, so nothing is
        // priced.
        DynamicObjectCollection logBillInfos = getGroupLogInfo();
        if (logBillInfos.isEmpty()) {
            return;
        }
        // supBillIds and demBillIds map a supplier-demand-group key to settle bill ids; billIds
        // maps a settle bill entity type to ids so each type is loaded in one query.
        Map<String, Set<Long>> supBillIds = new HashMap<>(logBillInfos.size());
        Map<String, Set<Long>> demBillIds = new HashMap<>(logBillInfos.size());
        Map<String, Set<Long>> billIds = new HashMap<>(logBillInfos.size());
        Set<Long> srcIds = new HashSet<>(16);
        for (DynamicObject logInfo : logBillInfos) {
            Long settleBillId = logInfo.getLong("settlebillid");
            String settleBillType = logInfo.getString("settlebilltype");
            String relationType = logInfo.getString("relationtype");
            Long supplierId = logInfo.getLong("esupsettleorg");
            Long demandId = logInfo.getLong("edemandorg");
            String groupNum = logInfo.getString("groupnumber");
            String buildKey = buildKey(supplierId, demandId, groupNum);
            // Rows whose relation type is neither supplier nor demand are dropped before their
            // source is inspected.
            if ("supplier".equals(relationType)) {
                CommonUtils.mapGetSetValue(supBillIds, buildKey).add(settleBillId);
                CommonUtils.mapGetSetValue(billIds, settleBillType).add(settleBillId);
            } else if ("demand".equals(relationType)) {
                CommonUtils.mapGetSetValue(demBillIds, buildKey).add(settleBillId);
                CommonUtils.mapGetSetValue(billIds, settleBillType).add(settleBillId);
            } else {
                continue;
            }

            String srcBillEntity = logInfo.getString("sourcetype");
            // Only logs whose source is a transfer in or transfer out bill add their source id to
            // the price detail lookup.
            if (!"im_transinbill".equals(srcBillEntity) && !"im_transoutbill".equals(srcBillEntity)) {
                continue;
            }
            long srcId = logInfo.getLong("sourceid");
            srcIds.add(srcId);
        }
        // One model per loaded settle bill, keyed by primary key, shared by both sync passes
        // below.
        Map<Long, SettleBillModel> groupModels = queryGroupBillModel(billIds);
        if (groupModels.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> supEntryIdToObjs = new HashMap<>(16);
        Map<Long, DynamicObject> demEntryIdToObjs = new HashMap<>(16);
        if (!srcIds.isEmpty()) {
            // Price detail rows are fetched for the collected source ids, restricted to pricetype
            // "0".
            DynamicObjectCollection tableInfos = QueryServiceHelper.query("ism_settlepricedetail",
                    "id," + "srcid,srcentryid,supplytype,supplybillid,supplierentryid,demandtype,demandbillid,demandentryid,priceruletype,"
                            + "pricerule,ruleentryid,settlepricesrc,addnratio,addnfixedprice,currency,unit,price,taxandprice,costamount",
                    new QFilter("srcid", "in", srcIds).and("pricetype", "=", "0").toArray());
            if (!tableInfos.isEmpty()) {
                // The "acp_price_sync" request parameter is set only when at least one detail row
                // is found.
                this.getReqContext().putCustomParam("acp_price_sync", "true");
                for (DynamicObject tableInfo : tableInfos) {
                    long supplierentryid = tableInfo.getLong("supplierentryid");
                    // A zero entry id means the row has no entry on that side; when two rows share
                    // an entry id, the later one replaces the earlier.
                    if (0 != supplierentryid) {
                        supEntryIdToObjs.put(supplierentryid, tableInfo);
                    }
                    long demandentryid = tableInfo.getLong("demandentryid");
                    if (0 != demandentryid) {
                        demEntryIdToObjs.put(demandentryid, tableInfo);
                    }
                }
            }
        }
        // Supply-only views take prices from the demand-side bills under their keys, with detail
        // rows looked up by demand entry id; the next call does the reverse for demand-only views.
        coupleBillPriceSync(onlySupModels, demBillIds, groupModels, demEntryIdToObjs);
        coupleBillPriceSync(onlyDemModels, supBillIds, groupModels, supEntryIdToObjs);
    }

    // 根据组别标获取相关的结算单日志
    private DynamicObjectCollection getGroupLogInfo() {
        // Source fields come from the log header; the rest are settle log entry fields built
        // through SettleLogConsts.
        String queryFields = "sourcetype,sourceid," + SettleLogConsts.buildEntryFields("settlerelation", "settlepath",
                "groupnumber", "supsettleorg", "oppositeorg", "esupsettleorg", "edemandorg", "settlebilltype",
                "settlebillid", "relationtype");

        // Logs are filtered by the collected group numbers, supplier or demand relation, and
        // create status E or A.
        DynamicObjectCollection logBillInfos = QueryServiceHelper.query("ism_settlelog", queryFields,
                new QFilter(SettleLogConsts.getSettleLogInfo("groupnumber"), "in", groupNumbers)
                        .and(SettleLogConsts.getSettleLogInfo("relationtype"), "in",
                                new String[] { "supplier", "demand" })
                                .and("createstatus", "in", new String[] { "E", "A" })
                        .toArray());
        return logBillInfos;
    }

    /**
     * Bills are loaded per entity type, because one load call covers a single entity.
     */
    private Map<Long, SettleBillModel> queryGroupBillModel(Map<String, Set<Long>> billIds) {
        SettleBillMapCfg mapCfg = this.getServiceContext().getMapCfg();
        Map<Long, SettleBillModel> groupBillInfos = new HashMap<>(16);

        for (Map.Entry<String, Set<Long>> billIdInfo : billIds.entrySet()) {
            DynamicObject[] billInfos = queyBillObj(billIdInfo.getKey(), billIdInfo.getValue());
            for (DynamicObject billObj : billInfos) {
                groupBillInfos.put(DynamicObjectUtil.getPkValue(billObj), SettleBillModel.build(billObj, mapCfg));
            }
        }
        return groupBillInfos;
    }

    /**
     * The field list is built from the mapping config: the id, the entry id, every QUERY_FIELD
     * that has a source key for this entity, and the decimal fields EntryDecimalFieldSync names;
     * the set keeps a field shared by several lists only once.
     */
    private DynamicObject[] queyBillObj(String entity, Set<Long> billIds) {
        SettleBillMapCfg mapCfg = this.getServiceContext().getMapCfg();
        Set<String> fields = new HashSet<>(16);
        fields.add("id");
        fields.add(mapCfg.getFieldKey(entity, "billentry").concat(".").concat("id"));
        for (String queryField : QUERY_FIELD) {
            String fieldInfo = mapCfg.getFieldSrcKey(entity, queryField);
            if (StringUtils.isNotEmpty(fieldInfo)) {
                fields.add(fieldInfo);
            }
        }
        fields.addAll(EntryDecimalFieldSync.getSyncFields(entity));
        DynamicObject[] billInfos = BusinessDataServiceHelper.load(entity, CommonUtils.transToStr(fields),
                new QFilter("id", "in", billIds).toArray());
        return billInfos;
    }

    /**
     * The last parameter holds the opposite side's detail rows; doAction passes the demand-keyed
     * map for supply-only views and the supplier-keyed map for demand-only views.
     */
    private void coupleBillPriceSync(List<CoupleSettleBillsModel> singleCPModels, Map<String, Set<Long>> opBillIds,
            Map<Long, SettleBillModel> groupModels, Map<Long, DynamicObject> supEntryIdToObjs) {
        for (CoupleSettleBillsModel cpModelEntry : singleCPModels) {
            List<SettleBillModel> billModels = new ArrayList<>(16);
            Set<String> keys = cpIdToKey.get(cpModelEntry.getId());
            // A view with no recorded key cannot be matched and keeps its current values.
            if (keys == null || keys.isEmpty()) {
                continue;
            }
            for (String key : keys) {
                // Bills from every key of the view are pooled, so a view with groups "G1" and "G2"
                // gathers the opposite bills of both.
                Set<Long> cpbillIds = opBillIds.get(key);
                if (cpbillIds == null || cpbillIds.isEmpty()) {
                    continue;
                }
                for (Long cpBillId : cpbillIds) {
                    SettleBillModel billModel = groupModels.get(cpBillId);
                    if (billModel != null) {
                        billModels.add(billModel);
                    }
                }
            }
            if (billModels.isEmpty()) {
                continue;
            }
            // Header values come only from the first pooled bill, and that bill depends on HashSet
            // iteration order.
            SettleBillModel billModel = billModels.get(0);
            CoupleSettleBillsModel cpBillModel = cpModelEntry;
            DynamicObject settleCurrency = (DynamicObject) billModel.getValueFromSrcObj("settlecy");
            cpBillModel.setSettleCurrencyId(DynamicObjectUtil.getPkValue(settleCurrency));
            Date date = (Date) billModel.getValueFromSrcObj("exratedate");
            cpBillModel.setExRateDate(date);
            // The header is marked priced as soon as one opposite bill is found, even if none of
            // its entries match below.
            cpBillModel.markPriced(PricingLang.coupleBillPricing());
            Boolean isTax = (Boolean) billModel.getValue("istax");
            if (isTax != null) {
                cpBillModel.setValue("istax", isTax);
            }
            // Entries from all pooled bills share one group-sequence index.
            Map<String, SettleBillEntryModel> groupSeqToModel = parseGroupSeq(billModels);
            for (CoupleSettleBillEntriesModel cpEntryModel : cpBillModel.getEntries()) {
                String groupSeq = (String) cpEntryModel.getValue("groupseq");
                SettleBillEntryModel entryModel = groupSeqToModel.get(groupSeq);
                // An entry whose group sequence has no counterpart keeps its existing price.
                if (entryModel == null) {
                    continue;
                }
                // 对方分录对应的价格明细
                DynamicObject priceTableInfo = supEntryIdToObjs.get(entryModel.getId());
                if (priceTableInfo != null) {
                    cpEntryModel.setPricingInfo(CouplePricingInfo.build(priceTableInfo, entryModel));
                }
                // 定价
                BigDecimal priceTax = (BigDecimal) entryModel.getValueFromSrcObj("priceandtax");
                BigDecimal price = (BigDecimal) entryModel.getValueFromSrcObj("price");
                // Each missing price falls back to the other, e.g. price 10 with no tax-inclusive
                // price gives 10 for both; if both are null, both stay null.
                if (priceTax == null) {
                    priceTax = price;
                }
                if (price == null) {
                    price = priceTax;
                }
                // The price currency is the opposite bill's settle currency, not the view's own.
                cpEntryModel.setPriceCurrencyId(DynamicObjectUtil.getPkValue(settleCurrency));
                cpEntryModel.setRePriceWithTax(priceTax);
                cpEntryModel.setRePrice(price);
                // 税率保存
                DynamicObject taxRateObj = (DynamicObject) entryModel.getValueFromSrcObj("taxrateid");
                cpEntryModel.setTaxRateId(DynamicObjectUtil.getPkValue(taxRateObj));
                cpEntryModel.markPriced(PricingLang.coupleBillPricing());
                // 是否赠品
                Boolean value = (Boolean) entryModel.getValue("isgift");
                // The gift flag is copied as found, including null.
                cpEntryModel.setValue("isgift", value);

            }
        }
    }

    /**
     * An entry with an empty group sequence is skipped; when several bills share a sequence, the
     * entry from the later bill in the list wins.
     */
    private Map<String, SettleBillEntryModel> parseGroupSeq(List<SettleBillModel> billModels) {
        Map<String, SettleBillEntryModel> groupSeqMap = new HashMap<>(64);
        for (SettleBillModel billModel : billModels) {
            for (SettleBillEntryModel entryModel : billModel.getEntries()) {
                String groupSeq = (String) entryModel.getValueFromSrcObj("groupseq");
                if (StringUtils.isNotEmpty(groupSeq)) {
                    groupSeqMap.put(groupSeq, entryModel);
                }
            }
        }
        return groupSeqMap;
    }

    private String buildKey(CoupleSettleBillsModel cpModel, String groupNumb) {
        return this.buildKey(cpModel.getSupplierId(), cpModel.getDemandId(), groupNumb);
    }

    /**
     * Null ids are appended as the text "null", so such keys still compare equal when built the
     * same way on both sides.
     */
    private String buildKey(Long supplierId, Long demandId, String groupNumb) {
        StringBuilder key = new StringBuilder();
        key.append(supplierId);
        key.append('-');
        key.append(demandId);
        key.append('-');
        key.append(groupNumb);
        return key.toString();
    }
}
