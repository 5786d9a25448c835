/*
 * Prices profit-center settlement entries by quoting from the pricing service, one request group
 * per business org of the supplying profit center. handlePricing maps supplying profit centers to
 * orgs through bd_profitcentermapping, then buildNeedSelectField asks FetchPriceHelper which
 * condition fields each org's pricing scheme needs. Those fields are queried from the bill, and
 * groupDynamicObject turns them into request rows grouped by org. The QuoteService result is read
 * per org and per entry through composite keys built by getAppendKey. The instance fields
 * selectFields, orgId2FailMsg and orgId2IsMaterial are filled during setup and read in the result
 * loop, and they stay on the instance afterwards.
 */
package kd.scmc.ism.common.model.pricing.profit.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.lang.ReportLang;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 获取利润中心的结算价
 */
public class ProfitSettlePriceProfitPricing extends AbstractPriceProfitPricing {

    /**
     * Set on each call from the first model of the batch and read by the helper methods, so
     * helpers depend on handlePricing having set them first.
     */
    private String supplyProfitKey;
    private String demandProfitKey;
    private String billType;
    private String entityType;
    protected final static Log logger = LogFactory.getLog(ProfitSettlePriceProfitPricing.class);
    /**
     * 存储利润中心结算价查询时中途报错信息
     */
    private Map<Long, String> orgId2FailMsg = new HashMap<>(16);
    /**
     * 结算价查询结果集是否产品维度标识符,随着中心组织id动态生成
     */
    private Map<Long, Boolean> orgId2IsMaterial = new HashMap<>(16);
    /**
     * 利润中心结算价查询 取价条件字段+投放结果字段
     */
    private Set<String> selectFields = new HashSet<>(16);

    public ProfitSettlePriceProfitPricing(ISMServiceContext serviceContext) {
        super(serviceContext);
    }

    /**
     * Returns the uniqueIds of entries that got a settle price. Every entry is marked with price
     * source "pl", and each failing entry gets a fail reason.
     */
    @Override
    public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillEntryModel> models, ISMRequestContext context) {
        Set<Long> ids = new HashSet<>(models.size());
        if (models.isEmpty()) {
            return ids;
        }

        PricingLogHandler logHandler = context.getPricingLogHandler();
        ProfitBillEntryModel[] modelsArr = models.toArray(new ProfitBillEntryModel[0]);
        // Bill type, entry entity and profit-center keys come from the first model only, so the
        // whole batch is handled as one bill type.
        this.billType = modelsArr[0].getBillEntityType();
        this.entityType = modelsArr[0].getEntryEntity();
        this.supplyProfitKey = modelsArr[0].getSupProfitKey();
        this.demandProfitKey = modelsArr[0].getDemProfitKey();

        // Without both profit-center keys the request rows cannot carry the supplier/demand pair,
        // so the whole batch fails before any query is made.
        if (StringUtils.isEmpty(supplyProfitKey) || StringUtils.isEmpty(demandProfitKey)) {
            String failReason = PricingLang.profitKeyNotConfig(this.billType);
            for (ProfitBillEntryModel model : models) {
                model.setSettlePriceSource("pl");
                long uniqueId = model.getUniqueId();
                model.setFailReason(failReason);
                logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
            }
            return ids;
        }

        SettleBillMapCfg mapCfg = getServiceContext().getMapCfg();

        // 单据id与分录id映射
        Map<Long, Set<Long>> billToBillIds = new HashMap<>(16);
        // 用于存储erp单据行多个利润中心数据
        Map<Long, Map<String, Long[]>> entryId2Profit = new HashMap<>(16);

        // Distinct supplying profit centers, filled by groupModelByentryId and later resolved to
        // org ids.
        Set<Long> supplyProfitObj = new HashSet<>(16);

        // 将数据按照单据进行分组
        for (ProfitBillEntryModel model : models) {
            model.setSettlePriceSource("pl");
            long id = model.getBillModel().getId();
            long entryId = model.getId();
            // 按照分录id进行分组
            groupModelByentryId(model, entryId2Profit, entryId, supplyProfitObj);
            // 单据本质，只能唯一归属于一个单据编号，所以单据ID=》只为一个单据分录集合
            billToBillIds.computeIfAbsent(id, key -> new HashSet<>()).add(entryId);
        }

        // The profit-center keys are always selected, even if the pricing scheme lists no fields.
        this.selectFields.add(this.supplyProfitKey);
        this.selectFields.add(this.demandProfitKey);
        // 根据供应利润中心id获取组织id
        Map<Long, Long> profitId2OrgIdMap = getOrgIdByProfitIdMap(supplyProfitObj);
        //其他参数
        Map<String, Object> otherParam = new HashMap<>();
        // The key is passed exactly as spelled, both to FetchPriceHelper and to the quote service.
        otherParam.put("is_renturn_headerfield", "true");

        // 指定取价场景
        otherParam.put("appoint_quotescene", "pca");
        // 构造需要查询的字段信息
        buildNeedSelectField(mapCfg, profitId2OrgIdMap, otherParam);

        // 获取所有的行id
        Set<Long> entryIds = new HashSet<>(16);
        // Flattens every entry id of the batch, so groupDynamicObject can drop query rows for
        // entries of the same bills that are not being priced.
        billToBillIds.values().forEach(entryIds::addAll);

        // The filter is on bill header ids, so the query returns a row for every entry of those
        // bills.
        QFilter idFilter = new QFilter("id", "in", billToBillIds.keySet());
        try {
            DynamicObjectCollection billData = QueryServiceHelper.query(billType, CommonUtils.transToStr(this.selectFields), idFilter.toArray());

            // 封装数据
            Map<Long, List<Map<String, Object>>> propertiesMap = groupDynamicObject(billData, entryId2Profit, profitId2OrgIdMap, entryIds);

            logger.info("ProfitSettlePriceProfitPricing=====开始进行利润中心结算价查询:" + propertiesMap);
            // The quote service answers with a map keyed by org id. Each value holds a success
            // flag, a msg, and the result fields keyed as id$$entryId$$seq$$field.
            Map<Long, Map<String, Object>> priceResult = (Map<Long, Map<String, Object>>)
                    DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "QuoteService",
                            "quoteByMapIgnoreExpWithParam", new Object[]{propertiesMap, this.billType, otherParam});
            logger.info("ProfitSettlePriceProfitPricing=====利润中心结算价查询结果" + priceResult);

            // These are target field keys from the mapping config, used only to build the lookup
            // keys into the quote result.
            String taxPriceKey = mapCfg.getFieldKey(billType, "priceandtax");
            String priceKey = mapCfg.getFieldKey(billType, "price");
            String unitKey = mapCfg.getFieldKey(billType, "unit");
            String currencyKey = mapCfg.getFieldKey(billType, "settlecy");

            // Second pass over the models. Checks run in order, and the first failure sets the
            // reason, logs it and skips the entry.
            for (ProfitBillEntryModel model : models) {
                model.setSettlePriceSource("pl");
                long id = model.getBillModel().getId();
                long entryId = model.getId();
                long uniqueId = model.getUniqueId();
                int seq = model.getSeq();

                long supplierProfit = model.getBillModel().getSupplierProfit();
                // An entry whose supplying profit center has no row in bd_profitcentermapping was
                // never sent to the quote service.
                Long mappedOrgId = profitId2OrgIdMap.get(supplierProfit);
                if (mappedOrgId == null) {
                    String failReason = PricingLang.priceFail();
                    model.setFailReason(failReason);
                    logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
                    continue;
                }
                long orgId = mappedOrgId;

                // Failures found while reading the org's pricing scheme take priority over the
                // quote result itself.
                if (orgId2FailMsg.containsKey(orgId)) {
                    String failReason = orgId2FailMsg.get(orgId);
                    model.setFailReason(failReason);
                    logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
                    continue;
                }

                if (priceResult == null) {
                    String failReason = PricingLang.priceFail();
                    model.setFailReason(failReason);
                    logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
                    continue;
                }

                // Every entry of the same org shares one result map and is told apart only by its
                // composite key.
                Map<String, Object> curRowResult = priceResult.get(orgId);
                if (curRowResult == null || curRowResult.isEmpty()) {
                    String failReason = PricingLang.priceFail();
                    model.setFailReason(failReason);
                    logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
                    continue;
                }

                // Only an explicit Boolean false counts as a service failure. A missing or
                // non-Boolean success flag lets the entry go on to the field checks.
                if (curRowResult.get("success") instanceof Boolean && !(Boolean) curRowResult.get("success")) {
                    String failReason = (String) curRowResult.get("msg");
                    model.setFailReason(failReason);
                    logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
                    continue;
                }

                // 获取精准结果判断结算价是哪个产品维度
                boolean isMaterial = Boolean.TRUE.equals(orgId2IsMaterial.get(orgId));
                // An org counts as product-dimension when its scheme's entry fields contain the
                // bill's material source key. An org with no entry fields defaults to false.
                model.setIsMaterial(isMaterial);
                // Lookup key example: bill 100, entry 200, seq 3 and price key "price" give
                // "100$$200$$3$$price".
                BigDecimal price = (BigDecimal) curRowResult.get(getAppendKey(id, entryId, seq, priceKey));
                BigDecimal taxPrice = (BigDecimal) curRowResult.get(getAppendKey(id, entryId, seq, taxPriceKey));
                Long currencyId = (Long) curRowResult.get(getAppendKey(id, entryId, seq, currencyKey));
                Object unitValue = curRowResult.get(getAppendKey(id, entryId, seq, unitKey));
                Long unitId = null;

                // 价格、币别或单位缺失则取价失败
                if (checkIsMaterial(isMaterial, price, taxPrice, currencyId, unitValue)) {
                    // Reached when the currency is missing, both prices are missing, or, for a
                    // product-dimension org, the unit is missing.
                    String failReason = PricingLang.priceFail();
                    model.setFailReason(failReason);
                    logHandler.logFailInfo("p_price", uniqueId, pricingkey, failReason);
                    continue;
                }

                // A null unit can only get here for a non-product org, and it is passed on as 0.
                unitId = unitValue == null ? Long.valueOf(0L) : (Long) unitValue;

                // 校验是否是报价为零，判断是不是接受取0单价
                if (validateZeroPrice(pricingkey, logHandler, model, taxPrice, price)) {
                    // Only entries that pass the zero-price check are added to the returned ids.
                    setPriceAndLog(taxPrice, price, currencyId.longValue(), unitId.longValue(), model, logHandler, pricingkey);
                    ids.add(uniqueId);
                } else {
                    // A rejected zero price only sets the reason here, and the entry is left out
                    // of the ids.
                    model.setFailReason(PricingLang.priceIsZero());
                }
            }
            return ids;
        } catch (Exception e) {
            // Any exception from the query or the quote call fails every model with the exception
            // message. String.valueOf turns a null message into "null" for the fail reason.
            logger.error("ProfitSettlePriceProfitPricing利润中心取结算价异常:", e);
            for (ProfitBillEntryModel model : models) {
                model.setSettlePriceSource("pl");
                long uniqueId = model.getUniqueId();
                model.setFailReason(String.valueOf(e.getMessage()));
                logHandler.logFailInfo("p_price", uniqueId, pricingkey, e.getMessage());
            }
            return ids;
        }
    }

    /**
     * Resolves supplying profit-center ids to business org ids. If a profit center has several
     * mapping rows, the last row read wins, and an empty input skips the query.
     */
    private Map<Long, Long> getOrgIdByProfitIdMap(Set<Long> supplyProfitObj) {
        Map<Long, Long> profitId2OrgIdMap = new HashMap<>(supplyProfitObj.size());
        if (!supplyProfitObj.isEmpty()) {
            QFilter filter = new QFilter("profitcenter", "in", supplyProfitObj);
            DynamicObjectCollection profitCenterMapping = QueryServiceHelper.query("bd_profitcentermapping",
                    "id,profitcenter,bizorg", new QFilter[]{filter});
            if (profitCenterMapping != null && !profitCenterMapping.isEmpty()) {
                for (DynamicObject value : profitCenterMapping) {
                    Long profitId = value.getLong("profitcenter");
                    Long orgId = value.getLong("bizorg");
                    profitId2OrgIdMap.put(profitId, orgId);
                }
            }
        }
        return profitId2OrgIdMap;
    }

    /**
     * For each org, adds the scheme's header and entry condition fields to selectFields, records
     * per-org failure messages, and sets the product-dimension flag. Exceptions are only logged,
     * which leaves selectFields holding just the profit-center keys.
     */
    private void buildNeedSelectField(SettleBillMapCfg mapCfg, Map<Long, Long> profitId2OrgIdMap, Map<String, Object> otherParam) {
        // 获取该单据是否是产品维度，然后获取对应的字段
        String billMaterialKey = mapCfg.getFieldSrcKey(billType, "material");
        try {
            logger.info("ProfitSettlePriceProfitPricing=====利润中心结算价开始查询取价方案配置取价条件字段");
            Map<Long, Map<String, Object>> fieldKeyMap = FetchPriceHelper.fetchPriceConditonKey(
                    new HashSet<>(profitId2OrgIdMap.values()), billType, otherParam);
            // With no scheme fields, the entry-id field is never selected, so groupDynamicObject
            // later builds no request rows.
            if (fieldKeyMap == null || fieldKeyMap.isEmpty()) {
                logger.info("当前单据类型：" + billType + "，取价条件维度字段为空");
                return;
            }

            for (Map.Entry<Long, Map<String, Object>> entry : fieldKeyMap.entrySet()) {
                Long orgId = entry.getKey();
                Map<String, Object> quoteKeyResult = entry.getValue();
                // Counts as a failure when the result is empty, has no Boolean success flag, or
                // the flag is false. The stored msg may be null.
                if (quoteKeyResult.isEmpty() || !(quoteKeyResult.get("success") instanceof Boolean)
                        || !(Boolean) quoteKeyResult.get("success")) {
                    // 构造失败结果
                    orgId2FailMsg.put(orgId, (String) quoteKeyResult.get("msg"));
                } else {
                    List<String> allResultFields = (List<String>) quoteKeyResult.get("allresult");
                    List<String> headFields = (List<String>) quoteKeyResult.get("header");
                    if (headFields != null) {
                        selectFields.addAll(headFields);
                    }
                    List<String> entryFields = (List<String>) quoteKeyResult.get("entry");
                    if (entryFields != null) {
                        // 判断是否含有产品维度
                        boolean isMaterial;
                        // Compares against the bill's source material key, the same kind of key
                        // the scheme returns for its condition fields.
                        if (!StringUtils.isEmpty(billMaterialKey) && entryFields.contains(billMaterialKey)) {
                            orgId2IsMaterial.put(orgId, true);
                            isMaterial = true;
                        } else {
                            orgId2IsMaterial.put(orgId, false);
                            isMaterial = false;
                        }
                        selectFields.addAll(entryFields);

                        // 检查配置返回结果的正确性
                        checkConfigFields(isMaterial, mapCfg, allResultFields, orgId);
                    }
                }
            }
            logger.info("ProfitSettlePriceProfitPricing=====利润中心结算价查询匹配字段：" + selectFields);
        } catch (Exception e) {
            logger.info("ProfitSettlePriceProfitPricing=====利润中心结算价查询取价方案配置取价条件字段异常:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 检查利润中心结算价配置字段
     *
     * @param isMaterial      是否是产品维度的结算价
     * @param mapCfg          配置模型
     * @param allResultFields 返回的所有字段集合
     * @param orgId           当前利润中心组织id
     */
    private void checkConfigFields(boolean isMaterial, SettleBillMapCfg mapCfg, List<String> allResultFields,
                                   Long orgId) {
        // An empty result-field list means the scheme defines no output, so the org is marked
        // failed.
        if (allResultFields == null || allResultFields.isEmpty()) {
            orgId2FailMsg.put(orgId, PricingLang.configIsNull());
            return;
        }

        // Source field keys are used here, because allResultFields lists fields in the bill's own
        // naming.
        String realPriceKey = mapCfg.getFieldSrcKey(billType, "price");
        String realTaxPriceKey = mapCfg.getFieldSrcKey(billType, "priceandtax");
        String realUnitKey = mapCfg.getFieldSrcKey(billType, "unit");
        String currencyKey = mapCfg.getFieldSrcKey(billType, "settlecy");

        List<String> mapCfgFields;
        String errMsg;
        // Product-dimension pricing also needs the unit, in both the mapping config and the scheme
        // output. Either the price or the tax price is enough.
        if (isMaterial) {
            //校验映射配置
            mapCfgFields = Arrays.asList("price", "settlecy", "unit");
            errMsg = checkSettleConfig(mapCfgFields, mapCfg);
            if (!errMsg.isEmpty()) {
                orgId2FailMsg.put(orgId, errMsg);
            } else if (!allResultFields.contains(currencyKey) || !allResultFields.contains(realUnitKey)
                    || (!allResultFields.contains(realPriceKey) && !allResultFields.contains(realTaxPriceKey))) {
                orgId2FailMsg.put(orgId, PricingLang.configIsNull());
            }
        } else {
            //校验映射配置
            mapCfgFields = Arrays.asList("price", "settlecy");
            errMsg = checkSettleConfig(mapCfgFields, mapCfg);
            if (!errMsg.isEmpty()) {
                orgId2FailMsg.put(orgId, errMsg);
            } else if (!allResultFields.contains(currencyKey) ||
                    (!allResultFields.contains(realPriceKey) && !allResultFields.contains(realTaxPriceKey))) {
                orgId2FailMsg.put(orgId, PricingLang.configIsNull());
            }
        }
    }

    /**
     * 结算结果字段配置返回
     *
     * @param mapCfgFields 映射字段
     * @param mapCfg       配置
     */
    private String checkSettleConfig(List<String> mapCfgFields, SettleBillMapCfg mapCfg) {
        // Returns an empty string when every listed field is mapped for the bill type. Otherwise
        // it returns a message naming the unmapped fields, taken from the ism_billmapcfg
        // properties of the same name. Names with no such property are left out of the message.
        String errMsg = "";
        List<IDataEntityProperty> notConfigProp = new ArrayList<>(16);
        BasedataEntityType billEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("ism_billmapcfg");
        for (String mapField : mapCfgFields) {
            String fieldInfo = mapCfg.getFieldKey(billType, mapField);
            if (fieldInfo == null) {
                DynamicProperty property = billEntityType.getProperty(mapField);
                if (property != null) {
                    notConfigProp.add(property);
                }
            }
        }
        if (!notConfigProp.isEmpty()) {
            errMsg = ReportLang.noConfigBillFieldMapping(billEntityType, notConfigProp);
        }
        return errMsg;
    }

    /**
     * 检查结算结果价格、货币等信息
     *
     * @param isMaterial 是否是产品维度
     * @param price      价格
     * @param taxPrice   含税价格
     * @param currencyId 货币
     * @param unitId     单位
     */
    private boolean checkIsMaterial(boolean isMaterial, BigDecimal price, BigDecimal taxPrice, Long currencyId, Object unitId) {
        // Returns true when a required value is missing, which the caller treats as a pricing
        // failure.
        if (isMaterial) {
            return currencyId == null || unitId == null || (price == null && taxPrice == null);
        } else {
            return currencyId == null || (price == null && taxPrice == null);
        }
    }

    /**
     * 拼接单据id、分录id、行号与字段标识，作为取价结果的key
     */
    private String getAppendKey(long id, long entryId, int seq, String key) {
        // Example: id 1, entryId 2, seq 5 and key "unit" give "1$$2$$5$$unit", which must match
        // the keys the quote service returns.
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(id).append("$$").append(entryId).append("$$").append(seq).append("$$").append(key);
        return keyBuilder.toString();
    }

    /**
     * 将同一个id的传入多个维度，查询结果后与id一一对应返回
     *
     * @param model          结算单分录模型
     * @param entryId2Profit 根据分录id分组
     * @param entryId        分录id
     * @param supplyProfitObj  供应利润中心
     */
    private void groupModelByentryId(ProfitBillEntryModel model, Map<Long, Map<String, Long[]>> entryId2Profit,
                                     long entryId, Set<Long> supplyProfitObj) {
        // Records each distinct supplier/demand profit-center pair per entry, so one query row can
        // fan out into one request row per pair.
        ProfitBillModel billModel = model.getBillModel();
        long supplierProfit = billModel.getSupplierProfit();
        long demandProfit = billModel.getDemandProfit();
        supplyProfitObj.add(supplierProfit);
        Map<String, Long[]> profitMap = entryId2Profit.computeIfAbsent(entryId, key -> new HashMap<>());
        // Key example: entry 200, supplier 10 and demand 20 give "200_10_20". A repeated pair for
        // the same entry is stored once.
        String key = buildKey(entryId, supplierProfit, demandProfit);
        if (!profitMap.containsKey(key)) {
            profitMap.put(key, new Long[]{supplierProfit, demandProfit});
        }
    }

    /**
     * 将数据按照利润中心分组
     *
     * @param data            业务单数据
     * @param entryId2Profit  单据行id+买卖利润中心=》分组
     * @param profitId2OrgIdMap  利润中心id对应的组织id
     * @param entryIds        需要处理的分录id
     */
    private Map<Long, List<Map<String, Object>>> groupDynamicObject(DynamicObjectCollection data,
                                                                    Map<Long, Map<String, Long[]>> entryId2Profit,
                                                                    Map<Long, Long> profitId2OrgIdMap, Set<Long> entryIds) {
        // Builds the quote request, mapping each org id to a list of field-value rows, one row per
        // entry and per profit-center pair.
        Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>(data.size());
        // Rows can only be matched to entries if the entry-id field was selected, and that field
        // comes only from the scheme's entry fields.
        if (!selectFields.contains(entityType + ".id")) {
            return propertiesMap;
        }
        for (DynamicObject rowData : data) {
            Long entryId = rowData.getLong(entityType + ".id");
            if (!entryIds.contains(entryId)) {
                continue;
            }

            Map<String, Long[]> profitMap = entryId2Profit.get(entryId);
            if (profitMap == null || profitMap.isEmpty()) {
                continue;
            }

            // Each pair gets its own copy of the row, so changing the profit-center values does
            // not affect the other pairs.
            for (Long[] profitInfo : profitMap.values()) {
                Map<String, Object> copyEntry = new HashMap<>(16);
                for (String fieldKey : selectFields) {
                    // Null fields are left out of the request row, not sent as null.
                    Object value = rowData.get(fieldKey);
                    if (value != null) {
                        copyEntry.put(fieldKey, value);
                    }
                }

                // Overwrites whatever the query read for the profit-center fields with the values
                // of this pair.
                copyEntry.put(supplyProfitKey, profitInfo[0]);
                copyEntry.put(demandProfitKey, profitInfo[1]);
                // A pair whose supplier has no org mapping is dropped. The row copied above is
                // simply discarded.
                if (profitInfo[0] == null || !profitId2OrgIdMap.containsKey(profitInfo[0])) {
                    continue;
                }
                long orgId = profitId2OrgIdMap.get(profitInfo[0]);
                propertiesMap.computeIfAbsent(orgId, key -> new ArrayList<>()).add(copyEntry);
            }
        }
        return propertiesMap;
    }

    /**
     * Builds the dedup key for a supplier/demand pair within one entry.
     */
    private String buildKey(long id, Long supProfitId, Long demProfitId) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(id).append('_').append(supProfitId).append('_').append(demProfitId);
        return keyBuilder.toString();
    }
}
