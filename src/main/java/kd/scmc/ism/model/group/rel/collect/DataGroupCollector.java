/*
 * Builds a group collector from a model match config and fills both id indexes from source bill
 * data. The create method sets the checker and then runs init. For each source entity, init takes
 * only the group-match fields: it records the source dimension key under that entity in
 * groupFields and registers the model key with the base class. Each collect call first gathers
 * base data ids from the models and then gathers group ids from the source objects. It reads the
 * group fields configured for the source objects' entity type and indexes the referenced group
 * objects by their own entity name.
 */
package kd.scmc.ism.model.group.rel.collect;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.helper.CtrlInfoChecker;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.ModelMatchCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.MatchFieldInfo;

/**
 * 源单分组信息收集
 */
public class DataGroupCollector extends AbstractDataCollector {
    /**
     * 分组维度字段，key为来源实体名，value为该实体下的分组字段
     */
    private Map<String, Set<String>> groupFields = new HashMap<>(16);

    /**
     * 创建分组数据收集器
     *
     * @param modelMatchCfg 模型匹配配置
     * @param ctrlInfoChecker 控制信息校验器
     * @return 分组数据收集器
     */
    public static DataGroupCollector create(ModelMatchCfg modelMatchCfg, CtrlInfoChecker ctrlInfoChecker) {
        // The constructor is private, so instances are obtained through create.
        DataGroupCollector collector = new DataGroupCollector();
        // The checker is set before any collection so that getBaseDataId already uses it.
        collector.setChecker(ctrlInfoChecker);
        collector.init(modelMatchCfg);
        return collector;
    }

    private DataGroupCollector() {
    }

    /**
     * 初始化分组数据收集器
     *
     * @param modelMatchCfg 模型匹配配置
     */
    public void init(ModelMatchCfg modelMatchCfg) {
        Map<String, List<MatchFieldInfo>> matchFieldInfos = modelMatchCfg.getMatchFieldInfos();
        for (Map.Entry<String, List<MatchFieldInfo>> infos : matchFieldInfos.entrySet()) {
            String entity = infos.getKey();
            for (MatchFieldInfo info : infos.getValue()) {
                // Fields that are not group matches are ignored by both indexes.
                if (info.isGroupMatch()) {
                    // The source key is used later to read group objects from source data, while
                    // the model key drives collectData in the base class.
                    CommonUtils.mapGetSetValue(this.groupFields, entity)
                            .add(info.getMatchDimSrcKey());
                    addModelField(info.getModelKey());
                }
            }
        }
    }

    /**
     * 收集结算单据分组数据
     */
    @Override
    public void collect(Collection<SettleBillModel> models, Collection<DynamicObject> dynaObjs) {
        // If either collection is empty, neither step runs, so data ids and group ids are always
        // collected together.
        if (CommonUtils.collectionIsEmpty(models) || CommonUtils.collectionIsEmpty(dynaObjs)) {
            return;
        }
        // 将各分组维度下的数据收集在索引集合中
        collectData(models);
        // 收集分组id并放入到索引集合中
        collectGroup(dynaObjs);
    }

    /**
     * 收集收益单据分组数据
     */
    public void collect(List<ProfitBillEntryModel> entryModels, Collection<DynamicObject> dynaObjs) {
        // Same all-or-nothing guard as the settlement bill variant.
        if (CommonUtils.collectionIsEmpty(entryModels) || CommonUtils.collectionIsEmpty(dynaObjs)) {
            return;
        }
        // 将各分组维度下的数据收集在索引集合中
        collectData(entryModels);
        // 收集分组id并放入索引集合中
        collectGroup(dynaObjs);
    }

    /**
     * 收集分组数据id到集合当中
     */
    protected void collectGroup(Collection<DynamicObject> dynaObjs) {
        // 从源单对象获取数据实体名称
        String entityType = dynaObjs.iterator().next().getDataEntityType().getName();
        // 获取该来源单据类型的字段
        Set<String> collectFields = this.groupFields.get(entityType);
        // 检验字段是否有效
        if (CommonUtils.collectionIsEmpty(collectFields)) {
            // A source entity type with no group-match fields yields no group ids.
            return;
        }
        // 遍历源单数据对象
        String[] fields = collectFields.toArray(new String[collectFields.size()]);
        // The field array is built once and reused for every source object.
        for (DynamicObject dynaObject : dynaObjs) {
            // 根据来源单据的分组字段，过滤出各自的动态对象集合类型
            Map<String, List<DynamicObject>> objs = DynamicObjectUtil.getMultiFieldDynamicObjects(dynaObject, fields);
            // 按分组对象的实体名合并分组id
            for (List<DynamicObject> groupObj : objs.values()) {
                // A field that references no group objects on this source object is skipped.
                if (CommonUtils.collectionIsEmpty(groupObj))
                    continue;
                // The key is the entity name of the first object only, so the objects in one list
                // are taken to share that type. Lists from different fields that reference the
                // same entity merge into one id set.
                String name = groupObj.get(0).getDataEntityType().getName();
                CommonUtils.mapGetSetValue(getGroupIdsMap(), name)
                        .addAll(DynamicObjectUtil.getDynamicObjectIds(groupObj));

            }
        }
    }

}
