/*
 * Loads settlement source bills as SettleBillModel objects in batches and caches them per entity.
 * Callers queue bill ids with the preload methods. The first getMainBillObj miss for an entity
 * then loads all of that entity's queued ids in one query, selecting only the fields the mapping
 * config resolves. Later lookups for loaded ids are served from the cache without a query.
 */
package kd.scmc.ism.common.model.assist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ReportLang;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;

/**
 * 主单获取助手
 *
 */
public class MainBillAssistant {
    // 单据映射配置
    private SettleBillMapCfg billCfg = null;

    // 预加载的单据
    private Map<String, Set<Long>> mainBillIds = new HashMap<>();

    // 加载后的单据
    private Map<String, Map<Long, SettleBillModel>> mainBills = new HashMap<>();

    /**
     * The config supplies the field mappings for both the select list and the model build, so it
     * must be non-null before anything is loaded.
     */
    public MainBillAssistant(SettleBillMapCfg billCfg) {
        this.billCfg = billCfg;
    }


    /**
     * 预加载数据
     *
     * @param entity
     * @param billId
     */
    public void preLoadData(String entity, Long billId) {


        // Only queues the id; nothing is read until getMainBillObj misses for this entity.
        CommonUtils.mapGetSetValue(mainBillIds, entity).add(billId);
    }


    public void preLoadDatas(String entity, Collection<Long> billIds) {
        CommonUtils.mapGetSetValue(mainBillIds, entity).addAll(billIds);
    }

    /**
     * Ids already cached are dropped from the queue first, so a bill queued twice or already
     * loaded is not read again; after the query the queue is cleared whether or not every id was
     * found.
     */
    private void doloadData(String entity) {
        Map<Long, SettleBillModel> loadedBill = CommonUtils.mapGetMapValue(mainBills, entity);
        Set<Long> mianIds = CommonUtils.mapGetSetValue(mainBillIds, entity);
        mianIds.removeAll(loadedBill.keySet());

        if (mianIds.isEmpty()) {
            return;
        }

        DynamicObject[] mainObjects = BusinessDataServiceHelper.load(entity, buildSelectFields(entity), new QFilter("id", "in", mianIds).toArray());
        for (DynamicObject mainObj : mainObjects) {
            Long id = (Long) mainObj.getPkValue();

            // Each row is wrapped with the same mapping config used to build the select list.
            SettleBillModel model = SettleBillModel.build(mainObj, billCfg);
            loadedBill.put(id, model);
        }
        
        mianIds.clear();
    }

    /**
     * A miss queues the id and loads it together with every other id pending for the entity; if
     * the query returns no such bill, null is returned.
     */
    public SettleBillModel getMainBillObj(String entity, Long billId) {
        Map<Long, SettleBillModel> loadedBill = CommonUtils.mapGetMapValue(mainBills, entity);
        if (loadedBill.containsKey(billId)) {
            return loadedBill.get(billId);
        }

        CommonUtils.mapGetSetValue(mainBillIds, entity).add(billId);
        doloadData(entity);

        return loadedBill.get(billId);
    }


    public SettleBillMapCfg getBillCfg() {
        return billCfg;
    }

    /**
     * Always selects id, plus the source field mapped for each of nine settlement fields.
     */
    private String buildSelectFields(String entity) {

        Set<String> selectFields = new HashSet<>(16);
        selectFields.add("id");
        List<String> mapCfgFields = Arrays.asList(
                "number", "price", "priceandtax", "taxrate"
                , "taxrateid", "basecurrency", "settlecy", "unit"
                , "mainbizorg"
        );

        if (billCfg == null) {
            throw new KDBizException("SettleBillMapCfg is null");
        }

        Map<String, BillFieldInfo> fieldMap = billCfg.getBillFieldInfoMap(entity);
        BasedataEntityType billEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("ism_billmapcfg");
        List<IDataEntityProperty> notConfigProp = new ArrayList<>(16);
        for (String mapField : mapCfgFields) {
            BillFieldInfo fieldInfo = fieldMap.get(mapField);
            // An unmapped field is only an error when ism_billmapcfg defines a property of that
            // name; otherwise it is simply left out of the select list.
            if (fieldInfo == null) {
                DynamicProperty property = billEntityType.getProperty(mapField);
                if (property != null) {
                    notConfigProp.add(property);
                }
            } else {
                selectFields.add(fieldInfo.getSrcBillFieldKey());
            }
        }

        // All unmapped fields are collected first so the exception names them together.
        if (!notConfigProp.isEmpty()) {
            throw new KDBizException(ReportLang.noConfigBillFieldMapping((BillEntityType) EntityMetadataCache.getDataEntityType(entity), notConfigProp));
        }

        return selectFields.stream().collect(Collectors.joining(","));
    }


}
