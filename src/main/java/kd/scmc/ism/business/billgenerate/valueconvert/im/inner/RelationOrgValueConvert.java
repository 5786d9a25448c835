/*
 * Rewrites org, warehouse and location fields on sales out and purchase in target bills from each
 * bill's settle-path entry, and applies only to types "0" and "1". getConvertFields declares the
 * head org fields plus each bill type's entry fields. convertHeads reads ten references from the
 * settle-path object and sets org and bizorg directly on the target head. It then builds a map of
 * entry field to value, which setEntryFieldValues applies through a property map built once per
 * call. Sales out takes the supplier side of the path and purchase in the demand side; only fields
 * put into the value map are written.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.inner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 内部队清时，切换组织信息
 * 规则来源： 交易路径
 * 销售出库单：
 * 组织：使用交易路径的供货仓储组织
 * 业务组织：使用交易路径的销售组织
 * 出货货主、结算组织使用交易路径的供应组织，出货保管者使用供货仓储组织
 * 仓库、库位，使用交易路径的供货仓库和库位
 * 采购入库单：
 * 组织：使用交易路径的需求仓储组织
 * 业务组织：使用交易路径的采购组织
 * 货主、结算组织使用交易路径的需求组织，保管者使用需求仓储组织
 * 仓库、库位，使用交易路径的需求仓库和库位
 *
 */
public class RelationOrgValueConvert extends ImPreinValueConvert {

    /**
     * 组织类型-组织
     */
    private static final String ORG_TYPE_BOS_ORG = "bos_org";

    /**
     * 表头组织字段
     */
    private static final String[] HEAD_ORG_FIELDS = new String[] { "org", "bizorg" };

    /**
     * 销售出库单-物品信息-组织
     */
    /* @formatter:off */
    private static final String[] SALOUT_ENTRY_FIELDS = new String[] { "ownertype", "owner", "keepertype", "keeper",
            "inwarehouse", "inlocation", "outownertype", "outowner", "outkeepertype", "outkeeper", "warehouse", "location",
            "entrysettleorg" };
    /* @formatter:on */

    /**
     * 采购入库单-物品信息-组织
     */
    /* @formatter:off */
    private static final String[] PURIN_ENTRY_FIELDS = new String[] { "ownertype", "owner", "keepertype", "keeper", "warehouse",
            "location", "outownertype", "outowner", "outkeepertype", "outkeeper", "outwarehouse", "outlocation",
            "entrysettleorg", "entryreqorg" };
    /* @formatter:on */

    @Override
    public boolean isOnType(String type) {
        // Types other than "0" and "1", and null, return false.
        return "0".equals(type) || "1".equals(type);
    }

    @Override
    public Map<String, Set<String>> getConvertFields() {
        Map<String, Set<String>> fixFieldMap = new HashMap<>();

        Set<String> saloutFields = new HashSet<>();
        saloutFields.addAll(Arrays.asList(HEAD_ORG_FIELDS));
        saloutFields.addAll(Arrays.asList(SALOUT_ENTRY_FIELDS));
        // Sales out gets the two head org fields plus its thirteen entry fields in one set.
        fixFieldMap.put("im_saloutbill", saloutFields);

        Set<String> purinFields = new HashSet<>();
        purinFields.addAll(Arrays.asList(HEAD_ORG_FIELDS));
        purinFields.addAll(Arrays.asList(PURIN_ENTRY_FIELDS));
        // Purchase in gets the two head org fields plus its fourteen entry fields.
        fixFieldMap.put("im_purinbill", purinFields);

        return fixFieldMap;
    }

    @Override
    public void convertHeads(ValueConvertHeadsArgs args) {
        String destEntity = args.getDestEntity();
        List<ConvertBillArgs> billArgsList = args.getBillArgsList();

        // An empty bill list returns before the property map is built.
        if (billArgsList.isEmpty()) {
            // 无需赋值
            return;
        }

        // 过滤出可以赋值的字段
        Map<String, IDataEntityProperty> entryPropertyMap = getEntryPropertyMap(destEntity);

        // The entry property map is built once above and shared by every bill in this loop.
        for (ConvertBillArgs billArgs : billArgsList) {
            RelationEntryModel relationDetail = billArgs.getSettleRelationDetail();

            // The fail reason is recorded and the bill's orgs are left unchanged.
            if (relationDetail == null) {
                // 交易路径为空， 无法赋组织
                billArgs.addFailReason(ModelLang.settlePathDetailNotFound());
                continue;
            }

            // 目标单
            DynamicObject destObj = billArgs.getDestObj();

            // 交易路径
            DynamicObject relationEntryObj = relationDetail.getObj();
            // Each reference is read as returned, null included, and passed unchanged into the
            // head fields or the value map.
            DynamicObject supplierOrg = relationEntryObj.getDynamicObject("supplier");
            DynamicObject demandOrg = relationEntryObj.getDynamicObject("demand");
            DynamicObject supWhOrg = relationEntryObj.getDynamicObject("supplierwarehouseorg");
            DynamicObject demandWhOrg = relationEntryObj.getDynamicObject("demandwarehouseorg");
            DynamicObject salOrg = relationEntryObj.getDynamicObject("saleorg");
            DynamicObject purOrg = relationEntryObj.getDynamicObject("purorg");
            DynamicObject supWarehouse = relationEntryObj.getDynamicObject("supplierwarehouse");
            DynamicObject demandWarehouse = relationEntryObj.getDynamicObject("demandwarehouse");
            DynamicObject supLocation = relationEntryObj.getDynamicObject("supplierlocation");
            DynamicObject demandLocation = relationEntryObj.getDynamicObject("demandlocation");

            if ("im_saloutbill".equals(destEntity)) {
                // 销售出库单，组织为供货仓储组织，业务组织为销售组织
                destObj.set("org", supWhOrg);
                destObj.set("bizorg", salOrg);

                // With supplier org S and supplier warehouse org W on the path, each entry gets
                // outowner S, outkeeper W and entrysettleorg S, with both type fields set to the
                // org type.
                Map<String, Object> entryFieldValueMap = new HashMap<>(8);
                // 出货货主
                entryFieldValueMap.put("outownertype", ORG_TYPE_BOS_ORG);
                entryFieldValueMap.put("outowner", supplierOrg);
                // 出货保管者
                entryFieldValueMap.put("outkeepertype", ORG_TYPE_BOS_ORG);
                entryFieldValueMap.put("outkeeper", supWhOrg);
                // 出货仓库、库位
                entryFieldValueMap.put("warehouse", supWarehouse);
                entryFieldValueMap.put("location", supLocation);

                // 结算组织为供应组织
                entryFieldValueMap.put("entrysettleorg", supplierOrg);

                setEntryFieldValues(billArgs, entryFieldValueMap, entryPropertyMap);

            } else if ("im_purinbill".equals(destEntity)) {
                // 采购入库单，组织为需求仓储组织，业务组织为采购组织
                destObj.set("org", demandWhOrg);
                destObj.set("bizorg", purOrg);

                Map<String, Object> entryFieldValueMap = new HashMap<>(8);
                // 收货货主
                entryFieldValueMap.put("ownertype", ORG_TYPE_BOS_ORG);
                entryFieldValueMap.put("owner", demandOrg);
                // 收货保管者
                entryFieldValueMap.put("keepertype", ORG_TYPE_BOS_ORG);
                entryFieldValueMap.put("keeper", demandWhOrg);
                // 收货仓库、库位
                entryFieldValueMap.put("warehouse", demandWarehouse);
                entryFieldValueMap.put("location", demandLocation);

                // 结算组织为需求组织
                entryFieldValueMap.put("entrysettleorg", demandOrg);
                // 请购组织为采购组织
                entryFieldValueMap.put("entryreqorg", purOrg);

                setEntryFieldValues(billArgs, entryFieldValueMap, entryPropertyMap);
            }
        }
    }

    /**
     * Wraps the target's entry field array in a two-dimensional array for the inherited
     * filterValidFieldsToMap.
     */
    private Map<String, IDataEntityProperty> getEntryPropertyMap(String destEntity) {
        if ("im_saloutbill".equals(destEntity)) {
            return filterValidFieldsToMap(destEntity, new String[][] { SALOUT_ENTRY_FIELDS });
        } else if ("im_purinbill".equals(destEntity)) {
            return filterValidFieldsToMap(destEntity, new String[][] { PURIN_ENTRY_FIELDS });
        } else {
            // Any other target gets an empty map, so convertHeads always receives a non-null map.
            return new HashMap<>(0);
        }
    }

    @Override
    public String description() {
        return ModelLang.vcRelationOrgDesc();
    }

}
