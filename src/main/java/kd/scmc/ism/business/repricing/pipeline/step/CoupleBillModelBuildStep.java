/*
 * Builds the supply and demand couple settle-bill models for repricing and stores them in the
 * context. It gathers the source bill ids and entry ids named by the argument pair groups and
 * reads the settle logs of those source bills. It makes one couple model for each combination of
 * source bill, settle path, supply org and demand org found in the log entries, then loads every
 * bill it needs in one query per entity and initialises each model with its source, supply and
 * demand bill models. Afterwards each model keeps only the entries whose source entry was named
 * and takes its settlement currency and exchange-rate date.
 */
package kd.scmc.ism.business.repricing.pipeline.step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.algorithm.business.helper.PreinBillMappingHelper;
import kd.scmc.ism.business.helper.SettleBillQueryHelper;
import kd.scmc.ism.business.repricing.args.BillEntryKey;
import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.common.model.assist.OrgAssistant;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;

/**
 * 结算组装前级模型创建管道步骤
 */
public class CoupleBillModelBuildStep extends AbstractRePricingStep {

    @Override
    protected void doExecute() {
        // Maps each bill entity number to the bill ids to load. It is filled here from the pair
        // groups and later from the settle-log entries, so loadBillModels can load source, supply
        // and demand bills together.
        Map<String, Set<Long>> entityBillIdsMap = new HashMap<>(16);
        Set<Long> srcIds = new HashSet<>(16);
        Set<Long> srcEntryIds = new HashSet<>(16);
        for (BillEntryPairGroup group : context.getArgs().getPairGroups()) {
            BillEntryKey supply = group.getSupplyEntry();
            // A supply key is used only when it has a source entity and a nonzero source bill id.
            // srcEntryIds later decides which model entries survive.
            if (supply != null && supply.getSrcBillEntityId() != null && supply.getSrcBillId() != 0) {
                srcIds.add(supply.getSrcBillId());
                srcEntryIds.add(supply.getSrcEntryId());
                CommonUtils.mapGetSetValue(entityBillIdsMap, supply.getSrcBillEntityId()).add(supply.getSrcBillId());
            }
            for (BillEntryKey demand : group.getDemandEntries()) {
                if (demand.getSrcBillEntityId() != null && demand.getSrcBillId() != 0) {
                    srcIds.add(demand.getSrcBillId());
                    srcEntryIds.add(demand.getSrcEntryId());
                    CommonUtils.mapGetSetValue(entityBillIdsMap, demand.getSrcBillEntityId()).add(demand.getSrcBillId());
                }
            }
        }
        LinkedHashMap<String, CoupleSettleBillsModel> cpModels = buildCoupleBillModel(srcIds, entityBillIdsMap);
        for (CoupleSettleBillsModel billsModel : cpModels.values()) {
            // Trimming happens after init, so a model is first built from all entries of its
            // loaded bills and then keeps only the source entries named by the pair groups.
            removeUnmatchedEntries(billsModel, srcEntryIds);
            setSettleInfo(billsModel);
        }
        context.setCoupleBillModels(cpModels);
    }

    /**
     * 创建供需结算单据模型
     *
     * @param srcIds 源单单据id集合
     */
    private LinkedHashMap<String, CoupleSettleBillsModel> buildCoupleBillModel(Set<Long> srcIds, Map<String, Set<Long>> entityBillIdsMap) {
        // Keyed by source bill id. The map is also put in the context for use beyond this method.
        Map<Long, SettleLogHandler> settleLogEntries = querySettleLogEntries(srcIds);
        context.setSettleLogEntries(settleLogEntries);
        List<DynamicObject> settleLogs = new ArrayList<>(16);
        // 源单,供应单据,需求单据,结算路径; key: 源单id-结算路径id-供应组织id-需求组织id
        Map<String, Long> srcBills = new HashMap<>(16);
        Map<String, Long> supBillsInfos = new HashMap<>(16);
        Map<String, Long> demBillsInfos = new HashMap<>(16);
        Map<String, Long> pathIds = new HashMap<>(16);
        // 单据组装上下文
        LinkedHashMap<String, CoupleSettleBillsModel> cpModels = new LinkedHashMap<>(16);
        for (SettleLogHandler logHandler : settleLogEntries.values()) {
            long srcBillId = logHandler.getDataLog().getLong("sourceid");
            DynamicObjectCollection dataLogInfo = logHandler.getDataLogInfo();
            for (DynamicObject entry : dataLogInfo) {
                String stbillEntity = entry.getDynamicObject("settlebilltype").getString("number");
                long stBillId = entry.getLong("settlebillid");
                // Settle bill ids join the same per-entity map, so the supply and demand bills
                // load in the same query as the source bills of that entity.
                CommonUtils.mapGetSetValue(entityBillIdsMap, stbillEntity).add(stBillId);
                long spathId = entry.getLong("settlepath");
                long supOrgId = DynamicObjectUtil.getPkValue(entry.getDynamicObject("esupsettleorg"));
                long demOrgId = DynamicObjectUtil.getPkValue(entry.getDynamicObject("edemandorg"));
                // For source 10, path 5, supply org 7 and demand org 8, the key is "10-5-7-8", and
                // each distinct combination gets its own couple model.
                String cacheKey = "" + srcBillId + "-" + spathId + "-" + supOrgId + "-" + demOrgId;
                // This is recorded before the relation type is checked, so srcBills also gets keys
                // from entries that are skipped below.
                srcBills.put(cacheKey, srcBillId);
                // 利用关系类型来记录供应单据与需求单据标识
                String relType = entry.getString("relationtype");
                if ("supplier".equals(relType)) {
                    // When several supplier entries share a key, the later one replaces the
                    // earlier one, and the same holds for demand entries.
                    supBillsInfos.put(cacheKey, stBillId);
                } else if ("demand".equals(relType)) {
                    demBillsInfos.put(cacheKey, stBillId);
                } else {
                    // An entry with any other relation type adds no path id and creates no model.
                    continue;
                }
                pathIds.put(cacheKey, spathId);
                CoupleSettleBillsModel cpModel = cpModels.get(cacheKey);
                if (cpModel == null) {
                    cpModel = CoupleSettleBillsModel.build();
                    cpModel.setSupplierId(supOrgId);
                    cpModel.setDemandId(demOrgId);
                    cpModels.put(cacheKey, cpModel);
                }
            }
            settleLogs.add(logHandler.getDataLog());
        }
        // 所有路径
        Map<Long, DynamicObject> entryPaths = SettleBillQueryHelper.getPathEntyMap(settleLogs);
        Map<Long, SettleBillModel> billModelMap = loadBillModels(entityBillIdsMap);
        for (Map.Entry<String, CoupleSettleBillsModel> cpModelEntry : cpModels.entrySet()) {
            String cacheKey = cpModelEntry.getKey();
            CoupleSettleBillsModel model = cpModelEntry.getValue();
            // The relation looked up is the one for the path id recorded under this key.
            model.setEntrySettleRelation(entryPaths.get(pathIds.get(cacheKey)));
            // Bills are looked up by id alone because billModelMap merges the bills of every
            // entity. A key with no supplier or demand entry passes null for that side.
            model.init(billModelMap.get(srcBills.get(cacheKey)), billModelMap.get(supBillsInfos.get(cacheKey)),
                    billModelMap.get(demBillsInfos.get(cacheKey)));
        }
        return cpModels;
    }

    private Map<Long, SettleBillModel> loadBillModels(Map<String, Set<Long>> entityBillIdsMap) {
        Map<Long, SettleBillModel> billModelMap = new HashMap<>(16);
        SettleBillMapCfg mapCfg = context.getMapCfg();
        OrgAssistant orgAssistant = new OrgAssistant();
        // Asks the cost-calculation service for the accounting fields of each entity. The result
        // maps an entity number to a field map whose values are extra fields to load.
        Map<String, Map<String, String>> costFieldMapping =
                (Map<String, Map<String, String>>)DispatchServiceHelper.invokeBizService("fi", "cal",
                        "CalCostPriceService", "getBillFields", new Object[] {new HashSet(entityBillIdsMap.keySet())});
        for (Map.Entry<String, Set<Long>> entityEntry : entityBillIdsMap.entrySet()) {
            String entityId = entityEntry.getKey();
            Set<Long> billIdsSet = entityEntry.getValue();
            final Set<String> infos = buildSourceQueryFields(entityId, costFieldMapping.get(entityId));
            // One load per entity, limited to the fields built for that entity.
            final DynamicObject[] billDatas = BusinessDataServiceHelper.load(entityId, CommonUtils.transToStr(infos),
                    new QFilter("id", "in", billIdsSet).toArray());
            for (DynamicObject billData : billDatas) {
                final SettleBillModel billModel = SettleBillModel.build(billData, mapCfg);
                // A single OrgAssistant is shared by every bill model this call builds.
                billModel.initExrateTable(orgAssistant);
                billModelMap.put(billModel.getId(), billModel);
            }
        }
        return billModelMap;
    }

    /**
     * 查询源单的结算追溯日志记录
     */
    public static Map<Long, SettleLogHandler> querySettleLogEntries(Set<Long> srcBillIds) {
        // key 为源单id，value为该源单的结算日志处理器
        Map<Long, SettleLogHandler> result = new HashMap<>(srcBillIds.size());
        String selectFields = "sourceid, biztraceno, groupkey,direction,entryentity.settlebilltype, "
            + "entryentity.settlebilltype, entryentity.settlebillid, entryentity.settlebillno,"
            + "entryentity.settlepath, entryentity.esupsettleorg, entryentity.edemandorg, "
            + "entryentity.settlerelation, entryentity.relationtype, entryentity.bizflow";
        QFilter srcFilter = new QFilter("sourceid", "in", srcBillIds.toArray());
        DynamicObject[] logObjs =
                BusinessDataServiceHelper.load("ism_settlelog", selectFields, srcFilter.toArray());
        for (DynamicObject logObj : logObjs) {
            final SettleLogHandler handler = SettleLogHandler.load(logObj);
            long sourceBillId = handler.getDataLog().getLong("sourceid");
            result.put(sourceBillId, handler);
        }
        return result;
    }

    /**
     * 构建选择字段
     */
    private Set<String> buildSourceQueryFields(String billEntityType, Map<String, String> additionFields) {
        SettleBillMapCfg mapCfg = this.context.getMapCfg();
        Set<String> fields = new HashSet<>(16);
        // The id is always selected, so loaded bills can be keyed by their id.
        fields.add("id");
        Map<String, BillFieldInfo> map = mapCfg.getBillFieldInfoMap(billEntityType);
        if (CommonUtils.mapIsNotEmpty(map)) {
            for (BillFieldInfo fieldInfo : map.values()) {
                String selectField = fieldInfo.getSrcBillFieldKey();
                fields.add(selectField);
            }
        }
        String entryKey = mapCfg.getFieldKey(billEntityType, "billentry");
        if (entryKey != null) {
            // The entry id and seq are selected only when the mapping config names an entry field
            // for this entity.
            fields.add(entryKey + ".id");
            fields.add(entryKey + ".seq");
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityType);
        String mainOrg = dataEntityType.getMainOrg();
        fields.add(mainOrg);
        // 预留（虚拟）单据映射字段
        Map<String, Map<String, Map<String, String>>> preinMappingInfo = PreinBillMappingHelper.getPreinMappingInfo();
        Map<String, Map<String, String>> entity = preinMappingInfo.get(billEntityType);
        if (entity != null) {
            Map<String, String> fieldsMap = entity.get(entryKey);
            if (fieldsMap != null) {
                fields.addAll(fieldsMap.values());
            }
        }
        // 附加的核算字段
        fields.addAll(parseCalMapField(dataEntityType,
                additionFields != null ? additionFields.values() : Collections.emptyList(), entryKey));
        // 销售出库单、采购入库单加载基本数量、基本单位、辅助单位及货主字段
        if ("im_saloutbill".equals(billEntityType)
                || "im_purinbill".equals(billEntityType)) {
            // These fields use the fixed "billentry" prefix rather than the entry key from the
            // mapping config.
            fields.add("billentry.baseqty");
            fields.add("billentry.baseunit");
            fields.add("billentry.unit2nd");
            fields.add("billentry.owner");
            fields.add("billentry.ownertype");
            fields.add("billentry.outowner");
            fields.add("billentry.outownertype");
        }
        logger.info("单据实体" + billEntityType + "加载字段：" + fields);
        return fields;
    }

    private Set<String> parseCalMapField(MainEntityType dataEntityType, Collection<String> fields,
            String billentryName) {
        String entityName = dataEntityType.getName();
        Set<String> fieldMap = new HashSet<>(16);
        if (dataEntityType == null || fields == null) {
            return fieldMap;
        }
        for (String billfieldKey : fields) {
            // Fields unknown to the metadata are skipped. Header fields stay bare, while a field
            // on the given entry gets a prefix, so "cost" on "billentry" becomes "billentry.cost".
            // Fields whose parent is any other entity are dropped.
            IDataEntityProperty findProperty = dataEntityType.findProperty(billfieldKey);
            if (findProperty == null) {
                continue;
            }
            String parentKey = findProperty.getParent().getName();
            if (StringUtils.isEmpty(parentKey)) {
                continue;
            }
            if (parentKey.equals(entityName)) {
                fieldMap.add(billfieldKey);
            } else if (parentKey.equals(billentryName)) {
                fieldMap.add(billentryName + "." + billfieldKey);
            }
        }
        return fieldMap;
    }

    private void removeUnmatchedEntries(CoupleSettleBillsModel cpModel, Set<Long> matchedEntries) {
        // Entries are removed from both the entry list and the entry model map, so the two stay
        // consistent with each other.
        cpModel.getEntries().removeIf(entry -> !matchedEntries.contains(entry.getSrcEntryId()));
        cpModel.getEntryModelMap().entrySet()
                .removeIf(e -> !matchedEntries.contains(e.getValue().getSrcEntryId()));

    }

    private void setSettleInfo(CoupleSettleBillsModel cpBillsModel) {
        DynamicObject settleCurrency = (DynamicObject)cpBillsModel.getValue("settlecy");
        // Only the primary key of the settlement currency object is stored on the model.
        cpBillsModel.setSettleCurrencyId(DynamicObjectUtil.getPkValue(settleCurrency));
        Date value = (Date)cpBillsModel.getValue("exratedate");
        cpBillsModel.setExRateDate(value);
    }

}
