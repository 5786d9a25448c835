/*
 * Resolves the base-data records that target bills reference and fills or fails each MappingValue
 * held by the context's manager. execute groups mapping values by entity and loads the destination
 * orgs once, for use in error messages. For control-strategy entities, handleOrgs first swaps each
 * id for the matching record usable in the destination org, matched by master id. execute then
 * loads the records per entity through loadBaseData and gives each value its object, a not-exist
 * reason or a not-assigned-to-org reason. At the end it clears the manager's mapping values.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ism.business.billgenerate.args.AbstractConvetArgs;
import kd.scmc.ism.business.billgenerate.entity.MappingValue;
import kd.scmc.ism.business.billgenerate.manager.MappingValueManager;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.ModelLang;

/**
 * 加载目标单据依赖的主数据字段值
 */
public class LoadTargetBaseDataProcess extends AbstractGenProcess {


    @Override
    public void execute(SettleGenContext context) {
        MappingValueManager mappingValueManager = context.getMappingValueManager();
        //映射字段信息
        Map<String, MappingValue> mappingValues = mappingValueManager.getMappingValues();
        log.info(String.format("基础资料映射值数量【%s】。", mappingValues.size()));
        Map<String, List<MappingValue>> result = new HashMap<>();
        // Destination org ids are gathered across all values so that bos_org is loaded once. The
        // orgs are used only to name the org in failure messages.
        Set<Object> orgIds = new HashSet<>(16);

        for (MappingValue value : mappingValues.values()) {
            orgIds.add(value.getConvertArgs().getDestObjOrgId());
            result.computeIfAbsent(value.getEntityName(), k -> new ArrayList<>(16)).add(value);
        }

        Map<Object, DynamicObject> orgCache = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");
        List<String> entityDurations = new ArrayList<>(result.size());

        for (Map.Entry<String, List<MappingValue>> entry : result.entrySet()) {
            String entityName = entry.getKey();
            long entityStart = System.currentTimeMillis();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            List<MappingValue> groupValues = entry.getValue();

            // handleOrgs must run before the id array is built, because it may replace entity ids
            // with destination-org ids.
            if (DynamicObjectUtil.isCtrlStratgy(entityName)) {
                this.handleOrgs(entityName, groupValues);
            }
            Object[] idArray = groupValues.stream().map(MappingValue::getEntityId).toArray();

            Map<Object, DynamicObject> entityCache = this.loadBaseData(entityName, idArray, context);
            for (MappingValue mappingValue : groupValues) {
                DynamicObject dynamicObject = entityCache.get(mappingValue.getEntityId());

                // There are three outcomes. An id with no record gives a not-exist reason and a
                // null value. A value that handleOrgs marked as failed still loads by its original
                // id and gets a reason naming the record type, record name and destination org.
                // Only the remaining values receive the loaded object.
                if (dynamicObject == null) {
                    mappingValue.addFailReason(ModelLang.basedataNotExist(mappingValue));
                    mappingValue.setValue(null);
                } else if (mappingValue.isFail()) {
                    // 目标组织下找不到对应的基础资料
                    DynamicObject mainOrg = orgCache.get(mappingValue.getConvertArgs().getDestObjOrgId());
                    // If the destination org is not in the cache, no reason is added, but the
                    // value stays marked as failed.
                    if (mainOrg != null) {
                        String orgName = mainOrg.getString("name");
                        String basedataType = dataEntityType.getDisplayName().getLocaleValue();
                        String basedataNumb;
                        // For material-strategy entities, the name is taken from the master object
                        // instead of the loaded record.
                        if (DynamicObjectUtil.isMaterialStrategy(entityName)) {
                            basedataNumb = DynamicObjectUtil.getMaterialMasterObject(dynamicObject).getString("name");
                        } else {
                            basedataNumb = dynamicObject.getString("name");
                        }
                        mappingValue.addFailReason(ModelLang.basedataNotAssignToOrg(basedataType, basedataNumb, orgName));
                    }
                } else {
                    mappingValue.setValue(dynamicObject);
                }
            }
            entityDurations.add(
                    String.format("entity:[%s],cost:[%d],count:[%d]", entityName, System.currentTimeMillis() - entityStart,
                            groupValues.size()));
        }
        // Values are cleared only after every entity group has been handled.
        mappingValueManager.clearMappingValues();
        log.info(String.format("加载目标单据基础资料完成，各实体耗时明细：\n%s", entityDurations.toString()));
    }

    /**
     * 加载基础资料，受控制策略管理的实体额外加载masterid
     */
    private Map<Object, DynamicObject> loadBaseData(String entityName, Object[] idArray, SettleGenContext context) {
        // Fields come from the manager's base-data properties for this entity.
        Set<String> fields = (Set<String>) context.getMappingValueManager()
                .getBaseDataProps()
                .get(entityName);
        if (DynamicObjectUtil.isCtrlStratgy(entityName)) {
            fields.add("masterid");
        }
        return BusinessDataServiceHelper.loadFromCache(entityName, String.join(",", fields),
                new QFilter("id", "in", idArray).toArray());
    }

    /***
     * 源组织与目标组织不同时，通过masterid在目标组织可用的基础资料中寻找对应的目标基础资料；
     * 控制策略为5的基础资料保留原值，找不到对应资料的标记失败
     */
    private void handleOrgs(String entityName, List<MappingValue> groupValues) {
        Map<Long, List<MappingValue>> orgGroupMap = new HashMap<>();
        Set<Object> destObjIds = new HashSet<>(16);
        for (MappingValue mv : groupValues) {
            AbstractConvetArgs args = mv.getConvertArgs();
            // Only values whose source and destination orgs differ are remapped; the rest keep
            // their id. Values are grouped by destination org because the lookup runs per org.
            if (args.getSrcObjOrgId() != args.getDestObjOrgId()) {
                long destOrgId = args.getDestObjOrgId();
                destObjIds.add(mv.getEntityId());
                orgGroupMap.computeIfAbsent(destOrgId, k -> new ArrayList<>(16)).add(mv);
            }
        }
        if (orgGroupMap.isEmpty()) {
            return;
        }

        // One query reads the master id and control strategy for every id that needs remapping.
        DynamicObjectCollection masterResult = QueryServiceHelper.query(entityName, "id,masterid,ctrlstrategy",
                new QFilter("id", "in", destObjIds).toArray());
        Map<Object, Object> idToMasterId = new HashMap<>(masterResult.size());
        Set<Object> fullShareIds = new HashSet<>(16);
        for (DynamicObject obj : masterResult) {
            Object id = obj.get("id");
            idToMasterId.put(id, obj.get("masterid"));
            if ("5".equals(obj.getString("ctrlstrategy"))) {
                fullShareIds.add(id);
            }
        }

        for (Map.Entry<Long, List<MappingValue>> orgEntry : orgGroupMap.entrySet()) {
            long destOrgId = orgEntry.getKey();
            List<MappingValue> orgValues = orgEntry.getValue();
            Set<Object> masterIds = new HashSet<>();
            Iterator<MappingValue> it = orgValues.iterator();
            while (it.hasNext()) {
                MappingValue mv = it.next();
                // Strategy-5 values are removed from this org's list, so they are neither remapped
                // nor marked as failed and keep their original id.
                if (fullShareIds.contains(mv.getEntityId())) {
                    it.remove();
                    continue;
                }
                Object mid = idToMasterId.get(mv.getEntityId());
                if (mid != null) {
                    masterIds.add(mid);
                }
            }
            // With no master ids to look up, this org's values stay unchanged.
            if (masterIds.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("masterid", "in", masterIds);
            Map<Object, DynamicObject> targetResult = BaseDataServiceHelper.queryBaseDataFromCache(entityName,
                    destOrgId, filter, "id,masterid");
            Map<Object, Long> masterIdToTargetId = new HashMap<>(targetResult.size());
            for (DynamicObject obj : targetResult.values()) {
                Object masterId = obj.get("masterid");
                // The master id may come back as a referenced object or as a plain value. Both are
                // reduced to a long key.
                if (masterId instanceof DynamicObject) {
                    masterIdToTargetId.put(((DynamicObject) masterId).getLong("id"), obj.getLong("id"));
                } else {
                    masterIdToTargetId.put(obj.getLong("masterid"), obj.getLong("id"));
                }
            }
            for (MappingValue mv : orgValues) {
                Object masterId = idToMasterId.get(mv.getEntityId());
                // Example: source record 100 has master 7. If the destination org can use record
                // 205 with master 7, the value's id becomes 205; otherwise it is marked as failed
                // and keeps 100.
                Object targetId = masterId != null ? masterIdToTargetId.get(masterId) : null;
                if (targetId != null) {
                    mv.setEntityId(targetId);
                } else {
                    mv.markFail();
                }
            }
        }
    }
}
