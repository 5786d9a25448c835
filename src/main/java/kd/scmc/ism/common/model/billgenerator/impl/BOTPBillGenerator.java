/*
 * Creates a target bill from source rows by a BOTP push and passes settle relation data to the
 * conversion as string custom parameters. generateBill delegates to generate, which builds the
 * push arguments, adds the relation ids and the values from buildFuncCacheValue, pushes, and turns
 * the outcome into a GenerateResult. generateBill then stamps the rule id onto that result. The
 * rule id is held in botpid, which stays null until setBotpid is called.
 */
package kd.scmc.ism.common.model.billgenerator.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.scmc.ism.business.helper.BotpPushHepler;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.args.GenerateBillArgs;
import kd.scmc.ism.common.model.args.GenerateResult;
import kd.scmc.ism.common.model.billgenerator.BillGenerator;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 该类使用BOTP下推生成单据.
 *
 */
public class BOTPBillGenerator extends BillGenerator {

    private static final String ISM_PREFIX = "ism@";
    /**
     * Conversion rule id used for the push and reported on every result, whether it succeeded or
     * failed.
     */
    private String botpid = null;

    @Override
    public GenerateResult generateBill(ISMServiceContext service, GenerateBillArgs args) {

        GenerateResult generate = generate(service, args);
        generate.setBotpid(botpid);// 作为BOTP帮助类的botpid
        return generate;
    }

    private GenerateResult generate(ISMServiceContext service, GenerateBillArgs args) {

        PushArgs pushArgs = new PushArgs(getSourceBillType(), getTargetBillType(), args.getRows());
        pushArgs.setRuleId(botpid);
        DynamicObject settleRelations = args.getSettleRelations();
        DynamicObject entrySettleRelations = args.getEntrySettlerelation();
        // A missing relation or entry relation is sent as the string "0" rather than leaving the
        // parameter out.
        pushArgs.addCustomParam("settleRelation",
                String.valueOf(settleRelations != null ? settleRelations.getLong("id") : 0L));
        pushArgs.addCustomParam("entrysettleRelation",
                String.valueOf(entrySettleRelations != null ? entrySettleRelations.getLong("id") : 0L));
        // For a null relation this is the read-only empty map. The puts below are reached only
        // when the relation is non-null, and in that case the map is the writable one built by
        // buildFuncCacheValue.
        Map<String, Object> funcCacheValue = buildFuncCacheValue(settleRelations);
        // On a dynamic-path relation, the entry model's supplier and demand ids replace the
        // relation-level settle org and owner. For example, a relation with settle org 100 and an
        // entry model with supplier 200 sends ism@settleorg as "200". Without an entry model, the
        // relation values stay.
        if (settleRelations != null && settleRelations.getBoolean("isdynapath")) {
            RelationEntryModel entryModel = args.getEntryModel();
            if (entryModel != null) {
                funcCacheValue.put(ISM_PREFIX + "settleorg", entryModel.getSupplierId());
                funcCacheValue.put(ISM_PREFIX + "owner", entryModel.getDemandId());
            }
        }
        // Every value is converted with String.valueOf, so ids reach the conversion as text; for
        // example, ism@owner is "0" when the relation has no owner.
        for (Map.Entry<String, Object> funCacheEntry : funcCacheValue.entrySet()) {
            pushArgs.addCustomParam(funCacheEntry.getKey(), String.valueOf(funCacheEntry.getValue()));
        }
        ConvertOperationResult convertResult = BotpPushHepler.push(pushArgs);
        // A failed push and a push that produced no target bill are reported as different
        // failures, and each failure carries the rule id.
        if (!convertResult.isSuccess()) {
            return GenerateResult.createFailResult(ModelLang.botpPushFail(convertResult, botpid));
        }
        List<DynamicObject> purInBills = BotpPushHepler.getTargetObjectWithRefence(convertResult);
        if (purInBills == null || purInBills.size() == 0) {
            return GenerateResult.createFailResult(ModelLang.botpConfigFail(convertResult, botpid));
        }
        // Only the first target bill becomes the result, and any further bills from the same push
        // are not returned.
        DynamicObject targetBill = purInBills.get(0);
        return GenerateResult.createSuccessResult(targetBill, service.getMapCfg());

    }

    public void setBotpid(String data) {
        this.botpid = data;
    }

    /**
     * Flattens the settle relation into ism@-prefixed keys. These hold the relation's settle org
     * and owner ids, a funcCache flag, and, for each detail entry, its organization, warehouse and
     * location ids under ism@<entryId>@<field>. Any missing reference is stored as 0, and a null
     * relation yields an empty map.
     */
    private Map<String, Object> buildFuncCacheValue(DynamicObject settleRelation) {

        if (settleRelation == null) {
            return Collections.emptyMap();
        }

        Map<String, Object> mapValue = new HashMap<>();
        DynamicObject settleOrg = settleRelation.getDynamicObject("settleorg");
        Object settleOrgId = settleOrg == null ? Long.valueOf(0L) : settleOrg.getPkValue();
        DynamicObject ownerOrg = settleRelation.getDynamicObject("owner");
        Object ownerOrgId = ownerOrg == null ? Long.valueOf(0L) : ownerOrg.getPkValue();
        mapValue.put(ISM_PREFIX + "funcCache", "true");
        mapValue.put(ISM_PREFIX + "settleorg", settleOrgId);
        mapValue.put(ISM_PREFIX + "owner", ownerOrgId);
        for (DynamicObject entryRelation : settleRelation.getDynamicObjectCollection("settlerelationdetail")) {
            Object entryId = entryRelation.getPkValue();
            // fristEntry is written only for the first detail entry, while lastEntry is
            // overwritten on each pass and so ends as the id of the last. With details 7 then 9
            // they hold 7 and 9; with no details, neither key exists.
            if (!mapValue.containsKey(ISM_PREFIX + "fristEntry")) {
                mapValue.put(ISM_PREFIX + "fristEntry", entryId);
            }
            mapValue.put(ISM_PREFIX + "lastEntry", entryId);
            // For example, entry 7 with supplier 300 stores the key ism@7@supplier with the value
            // 300.
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "supplier", entryRelation.getDynamicObject("supplier") == null
                    ? Long.valueOf(0L) : entryRelation.getDynamicObject("supplier").getPkValue());
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "saleorg", entryRelation.getDynamicObject("saleorg") == null
                    ? Long.valueOf(0L) : entryRelation.getDynamicObject("saleorg").getPkValue());
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "supplierwarehouseorg",
                    entryRelation.getDynamicObject("supplierwarehouseorg") == null ? Long.valueOf(0L)
                            : entryRelation.getDynamicObject("supplierwarehouseorg").getPkValue());
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "supplierwarehouse",
                    entryRelation.getDynamicObject("supplierwarehouse") == null ? Long.valueOf(0L)
                            : entryRelation.getDynamicObject("supplierwarehouse").getPkValue());
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "supplierlocation",
                    entryRelation.getDynamicObject("supplierlocation") == null ? Long.valueOf(0L)
                            : entryRelation.getDynamicObject("supplierlocation").getPkValue());
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "demand", entryRelation.getDynamicObject("demand") == null
                    ? Long.valueOf(0L) : entryRelation.getDynamicObject("demand").getPkValue());
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "purorg", entryRelation.getDynamicObject("purorg") == null
                    ? Long.valueOf(0L) : entryRelation.getDynamicObject("purorg").getPkValue());
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "demandwarehouseorg",
                    entryRelation.getDynamicObject("demandwarehouseorg") == null ? Long.valueOf(0L)
                            : entryRelation.getDynamicObject("demandwarehouseorg").getPkValue());
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "demandwarehouse",
                    entryRelation.getDynamicObject("demandwarehouse") == null ? Long.valueOf(0L)
                            : entryRelation.getDynamicObject("demandwarehouse").getPkValue());
            mapValue.put(ISM_PREFIX + "" + entryId + "@" + "demandlocation",
                    entryRelation.getDynamicObject("demandlocation") == null ? Long.valueOf(0L)
                            : entryRelation.getDynamicObject("demandlocation").getPkValue());
        }

        return mapValue;
    }

}
