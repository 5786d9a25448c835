/*
 * Prices settlement entry pairs at cost through the fi cal CalCostPriceService. build first asks
 * the service which bill fields feed its cost fields for every entity in the mapping config, and
 * splits them into header and entry mappings per entity. doQuote then turns each pair's
 * supplier-side entry into a parameter map with those mappings, sends all maps in one getPrice
 * call keyed by pair id, and copies the returned price, currency and unit into pricingResult. A
 * pair that fails at any step gets a reason in failInfos instead, under the same cache key.
 */
package kd.scmc.ism.common.model.assist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 成本核算取价
 *
 */
public class SettleCostAsisstant extends AbstractPrcingAssistant {

    // 成本核算单据字段映射：{实体，{核算字段，对应单据字段}}
    private Map<String, Map<String, String>> costHeadBillFieldMap = null;
    /**
     * Same shape as the header map, holding the cost fields whose bill field sits on the entry the
     * config names as billentry.
     */
    private Map<String, Map<String, String>> costEntryBillFieldMap = null;

    // 结算单据映射配置
    private SettleBillMapCfg mapCfg;

    /**
     * Instances come only from here, so the field mappings are always loaded before pricing.
     */
    public static SettleCostAsisstant build(SettleBillMapCfg mapCfg) {
        SettleCostAsisstant assist = new SettleCostAsisstant(mapCfg);

        assist.loadCostBillFieldMap();
        return assist;
    }

    private SettleCostAsisstant(SettleBillMapCfg mapCfg) {
        this.mapCfg = mapCfg;
    }


    private void loadCostBillFieldMap() {
        Set<String> billEntitys = mapCfg.getBillEntitys();
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> resultMapping = (Map<String, Map<String, String>>) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CalCostPriceService", "getBillFields", new Object[]{new HashSet<>(billEntitys)});

        costHeadBillFieldMap = new HashMap<>(16);
        costEntryBillFieldMap = new HashMap<>(16);

        if (CommonUtils.mapIsEmpty(resultMapping)) {
            return;
        }

        for (Map.Entry<String, Map<String, String>> entity : resultMapping.entrySet()) {
            String entityName = entity.getKey();
            // The service's entry fields are matched against whatever entry the mapping config
            // names as billentry for this entity.
            String billentryName = mapCfg.getFieldKey(entityName, "billentry");

            parseCalMapField(entityName, entity.getValue(), billentryName);
        }
    }

    /**
     * A bill field the entity does not define aborts the whole build with a message naming that
     * field and its cost field; fields with no parent name or on some other entry are dropped.
     * Both maps are stored under the entity's metadata name.
     */
    private void parseCalMapField(String key, Map<String, String> value, String billentryName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(key);


        String entityName = dataEntityType.getName();
        Map<String, String> headMap = new HashMap<>(16);
        Map<String, String> entryMap = new HashMap<>(16);

        for (Map.Entry<String, String> fieldKeys : value.entrySet()) {
            String costfieldKey = fieldKeys.getKey();
            String billfieldKey = fieldKeys.getValue();
            IDataEntityProperty findProperty = dataEntityType.findProperty(billfieldKey);
            if (findProperty == null){
                throw new KDBizException(ResManager.loadKDString("“{0}”中不存在标识为“{1}”的字段，请检查“核算字段映射配置”中标识为“{2}”的字段映射配置是否正确。",
                        "ISM-W-275847", "scmc-ism-form",
                        new Object[]{dataEntityType.getDisplayName().getLocaleValue(),billfieldKey,costfieldKey}));
            }
            String parentKey = findProperty.getParent().getName();
            if (StringUtils.isEmpty(parentKey)) {
                continue;
            }
            // Header fields keep their full key; entry fields are reduced with getLastKey before
            // storing.
            if (parentKey.equals(entityName)) {
                headMap.put(costfieldKey, billfieldKey);
            } else if (parentKey.equals(billentryName)) {
                entryMap.put(costfieldKey, DynamicObjectUtil.getLastKey(billfieldKey));
            }
        }
        costHeadBillFieldMap.put(entityName, headMap);
        costEntryBillFieldMap.put(entityName, entryMap);
    }


    @Override
    protected String getCacheKey(CoupleSettleBillEntriesModel model) {
        return String.valueOf(model.getId());
    }


    @Override
    protected void doQuote() {
        // 过滤一次入参
        List<CoupleSettleBillEntriesModel> prepareEntry = new ArrayList<>(cpBills.size());
        Map<Long, Map<String, Object>> allparams = new HashMap<>(cpBills.size());
        // A pair whose parameters cannot be built is recorded as failed and left out of the
        // service call.
        for (CoupleSettleBillEntriesModel entryModel : cpBills.values()) {
            try {
                Map<String, Object> params = buildParam(entryModel);
                prepareEntry.add(entryModel);
                allparams.put(entryModel.getId(), params);
            } catch (KDBizException e) {
                failInfos.put(getCacheKey(entryModel), e.getMessage());
            }
        }

        Map<Object, Map<String, Object>> costPriceResult = new HashMap<>();
        try {
            log.info("组织间结算：调用核算成本价取价服务参数：" + allparams);
            costPriceResult =
                    (Map<Object, Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cal",
                            "CalCostPriceService", "getPrice", new Object[]{allparams});
            log.info("组织间结算：调用核算成本价取价服务结果：" + costPriceResult);
        } catch (Exception e) {
            // A failed call fails every prepared pair with the same message, and no pair gets a
            // price from this run.
            log.error("组织间结算：调用核算成本价取价服务异常："+ExceptionUtils.getExceptionStackTraceMessage(e));
            for (CoupleSettleBillEntriesModel entryModel : prepareEntry) {
                failInfos.put(getCacheKey(entryModel), PricingLang.pricingCallFail(e));
            }
            return;
        }

        for (CoupleSettleBillEntriesModel entryModel : prepareEntry) {
            // The lookup uses the pair's id, so the service must answer under the same ids it was
            // sent.
            Map<String, Object> result = costPriceResult.get(entryModel.getId());
            String cacheKey = getCacheKey(entryModel);
            if (CommonUtils.mapIsEmpty(result)) {
                String failReason = ResManager.loadKDString("核算取价返回结果为空。", "CostPricingReturnNull", "scmc-ism-form");
                failInfos.put(cacheKey, failReason);
                continue;
            }

            Object price = result.get("price");
            Object currencyId = result.get("currency");
            Object unitId = result.get("unit");
            // The unit may be null and is passed through as is; a missing price or currency fails
            // the pair.
            if (price == null || currencyId == null) {
                String failReason = ResManager.loadKDString("核算取价未返回价格或对应币种，无法进行汇率换算。", "CostPricingNotReturnCurrency", "scmc-ism-form");
                failInfos.put(cacheKey, failReason);
                continue;
            }

            Map<String, Object> quoteValues = new HashMap<>(16);

            // Non-decimal prices go through their string form, so a Double 12.5 becomes BigDecimal
            // 12.5.
            if (!(price instanceof BigDecimal)) {
                price = new BigDecimal(price.toString());
            }

            quoteValues.put("unit", unitId);
            quoteValues.put("settlecy", currencyId);
            // The cost price is stored as both the tax-inclusive and the tax-exclusive price.
            quoteValues.put("priceandtax", price);
            quoteValues.put("price", price);

            pricingResult.put(cacheKey, quoteValues);

        }
    }


    /**
     * Uses only the supplier-side entry: header fields come from its bill and entry fields from
     * the entry itself, and on a shared cost key the entry value wins because it is added second.
     * Throws KDBizException, which doQuote records as the pair's failure, when the supplier entry
     * is missing or no parameter results.
     */
    public Map<String, Object> buildParam(CoupleSettleBillEntriesModel cpModels) throws KDBizException {
        SettleBillEntryModel supGenEntry = cpModels.getSupBillModel();

        if (supGenEntry == null) {
            String failReason = ResManager.loadKDString("供方分录缺失，无法获取核算成本价格。", "NotSupplierEntry", "scmc-ism-form");
            throw new KDBizException(failReason);
        }
        SettleBillModel billModel = supGenEntry.getBillModel();
        String billEntityType = billModel.getBillEntityType();

        Map<String, Object> params = new HashMap<>(16);
        params.putAll(getPricingParam(supGenEntry.getBillModel(), costHeadBillFieldMap.get(billEntityType)));
        params.putAll(getPricingParam(supGenEntry, costEntryBillFieldMap.get(billEntityType)));

        if (CommonUtils.mapIsEmpty(params)) {
            String failReason = ResManager.loadKDString("没有在核算配置参数，取核算成本价失败。", "NotCostPricingParamConfig", "scmc-ism-form");
            throw new KDBizException(failReason);
        }

        // The entity key is added after the emptiness check, so it alone never counts as a usable
        // parameter.
        params.put("entityobject", billEntityType);
        return params;
    }

    /**
     * Each mapped bill field is read from the model's object and stored under its cost field name;
     * an empty mapping gives an empty map.
     */
    private Map<String, Object> getPricingParam(ISettleBillModel model, Map<String, String> billKeyMap) {
        if (CommonUtils.mapIsEmpty(billKeyMap)) {
            return new HashMap<>();
        }

        Map<String, Object> paramMap = new HashMap<>(billKeyMap.size());
        for (Map.Entry<String, String> headMap : billKeyMap.entrySet()) {
            String key = headMap.getKey();
            Object value = model.getObj().get(headMap.getValue());

            // A referenced object is sent as a primary key, taken from the material master object
            // that DynamicObjectUtil resolves from the reference.
            if (value instanceof DynamicObject) {
                value = DynamicObjectUtil.getPkValue(DynamicObjectUtil.getMaterialMasterObject((DynamicObject) value));
            }

            paramMap.put(key, value);
        }
        return paramMap;
    }

}
