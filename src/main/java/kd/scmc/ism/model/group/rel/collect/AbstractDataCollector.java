/*
 * Gathers the ids of base data referenced by registered model fields, from settlement bill models
 * or from profit bill entry models, and indexes them by the base data entity each field points to
 * in the ism_billmapcfg metadata. Subclasses first register fields with addModelField and then
 * call collectData. They fill group ids directly through getGroupIdsMap. A settlement bill value
 * becomes an id through getBaseDataId, which gives the checker's master id when a checker is set
 * and the primary key otherwise. Callers then read both indexes by entity name.
 */
package kd.scmc.ism.model.group.rel.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 源单数据收集器，收集各个分组维度关联的主数据，根据分组key提供相应的id集合
 */
public abstract class AbstractDataCollector implements IGroupDataCollector {

    /**
     * 各分组控制信息缓存
     */
    private CtrlInfoChecker checker;
    /**
     * 需要处理的业务模型上的字段
     */
    private Set<String> modelDataFields = new HashSet<>(16);
    /**
     * 各业务模型主数据ID，key：基础信息实体名
     */
    private Map<String, Set<Long>> dataIdsMap = new HashMap<>();
    /**
     * 各业务模型分组对象ID，key：具体分组实体对象名
     */
    private Map<String, Set<Long>> groupIdsMap = new HashMap<>();

    /**
     * True as soon as a subclass has put any entity key into groupIdsMap through getGroupIdsMap.
     */
    @Override
    public boolean isContainGroup() {
        return !groupIdsMap.isEmpty();
    }

    /**
     * 收集数据,收集各个分组维度关联的主数据
     *
     * @param models 结算单模型集合
     */
    protected void collectData(Collection<SettleBillModel> models) {
        // 如果分组主数据字段为空则直接返回，不需收集
        if (modelDataFields.isEmpty())
            return;
        // 获取数据模板
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ism_billmapcfg");
        // 遍历分组维度字段数据，对key相同的数据方法获取合并形成字段key下的数据
        for (String field : modelDataFields) {
            // The cast requires every registered field to be a base data property of
            // ism_billmapcfg. Its base entity id is the key in dataIdsMap, so two fields that
            // point to the same base data entity share one id set.
            BasedataProp property = (BasedataProp) entityType.findProperty(field);
            String baseEntityId = property.getBaseEntityId();
            for (SettleBillModel billModel : models) {
                // 获取模型上相应的值
                Set<DynamicObject> srcObjs = billModel.getValuesFromSrcObj(field, DynamicObject.class);
                // Models that hold no value for this field add nothing.
                if (srcObjs.isEmpty())
                    continue;
                List<Long> dataObjIds = new ArrayList<>(srcObjs.size());
                // 获取动态对象的id
                for (DynamicObject srcObj : srcObjs) {
                    // Null entries in the value set are skipped, so no null id reaches the index.
                    if (srcObj == null)
                        continue;
                    // Whether this is a master id or a primary key depends on whether setChecker
                    // was called before collection.
                    dataObjIds.add(getBaseDataId(srcObj));
                }
                // 放置id属于一个基础资料下，则加到一个set集合中
                CommonUtils.mapGetSetValue(dataIdsMap, baseEntityId).addAll(dataObjIds);
            }
        }
    }

    /**
     * 收集数据,收集各个分组维度关联的主数据
     *
     * @param entryModels 收益单分录模型集合
     */
    protected void collectData(List<ProfitBillEntryModel> entryModels) {
        // No registered fields means nothing to collect, so registration must happen before this
        // call.
        if (modelDataFields.isEmpty())
            return;
        // 获取数据模板
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ism_billmapcfg");
        // 遍历分组维度字段
        for (String field : modelDataFields) {
            BasedataProp property = (BasedataProp) entityType.findProperty(field);
            String baseEntityId = property.getBaseEntityId();
            // Ids for one field are gathered across all entries, then merged into the shared set
            // once.
            List<Long> dataObjIds = new ArrayList<>(16);
            for (ProfitBillEntryModel entryModel : entryModels) {
                // Entry models already hold the id as a Long, so getBaseDataId and the checker are
                // not applied here, unlike the settlement bill path.
                Long dataId = (Long) entryModel.getValue(field);
                if (dataId != null)
                    dataObjIds.add(dataId);
            }
            // 放置id属于一个基础资料下，则加到一个set集合中
            CommonUtils.mapGetSetValue(dataIdsMap, baseEntityId).addAll(dataObjIds);
        }
    }

    /**
     * 获取各分组对象id
     *
     * @return 各分组id索引
     */
    protected Map<String, Set<Long>> getGroupIdsMap() {
        // Returns the live map, so writes by subclasses are seen by getGroupIds and
        // isContainGroup.
        return groupIdsMap;
    }

    @Override
    public Set<Long> getDataIds(String entityType) {
        // Null when no field pointing to this base data entity was collected.
        Set<Long> ids = this.dataIdsMap.get(entityType);
        return ids;
    }

    @Override
    public Set<Long> getGroupIds(String entityType) {
        Set<Long> ids = this.groupIdsMap.get(entityType);
        return ids;
    }

    /**
     * 添加模型字段
     *
     * @param fields 业务模型字段
     */
    protected void addModelField(String fields) {
        // Kept in a set, so registering the same field twice has no effect.
        this.modelDataFields.add(fields);
    }

    /**
     * The live set is returned, so changes made by callers affect later collection.
     */
    public Set<String> getModelDataFields() {
        return this.modelDataFields;
    }

    /**
     * A set checker maps the object to its master id; without one the object's own primary key is
     * used.
     */
    protected long getBaseDataId(DynamicObject obj) {
        if (checker != null) {
            return this.checker.getMasterId(obj);
        } else {
            return DynamicObjectUtil.getPkValue(obj);
        }
    }

    /**
     * Must be set before collectData to change how settlement bill ids are derived.
     */
    public void setChecker(CtrlInfoChecker checker) {
        this.checker = checker;
    }

    public CtrlInfoChecker getChecker() {
        return this.checker;
    }

}
