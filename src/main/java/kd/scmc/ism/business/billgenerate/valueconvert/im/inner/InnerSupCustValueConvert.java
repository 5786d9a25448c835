/*
 * Replaces supplier fields on purchase in bills and customer fields on sales out bills with the
 * internal partner tied to the org on each bill's settle path. prepareBillArgs has to run before
 * convertHeads. It gathers supplier and demand org ids from the settle paths and fills two
 * instance maps from org id to internal supplier or customer id. convertHeads then looks each
 * bill's org up in those maps and writes the found id to the head field and to every "billentry"
 * entry field. Each prepare call adds to the maps rather than replacing them.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.billgenerate.args.AbstractConvetArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 内部队清时，需要切换为内部供应商/内部客户。
 * 赋值规则：
 * 采购入库单，使用交易路径中供应组织对应的内部供应商；
 * 销售出库单，使用交易路径中需求组织对应的内部客户。
 *
 */
public class InnerSupCustValueConvert extends ImPreinValueConvert {

    /**
     * Supplier org id from the settle path mapped to the id of the supplier whose internal company
     * is that org; the customer map below works the same way for demand orgs.
     */
    private Map<Long, Long> orgToInnerSup = new HashMap<>(16);
    private Map<Long, Long> orgToInnerCust = new HashMap<>(16);

    /**
     * 供应商
     */
    private static final String HEAD_SUPPLIER_FIELD = "supplier";

    /**
     * 履约供应商(供货供应商、核算供应商、应付供应商)
     */
    private static final String ENTRY_SUPPLIER_FIELDS[] = new String[] { "providersupplier", "invoicesupplier", "receivesupplier" };

    /**
     * 客户
     */
    private static final String HEAD_CUSTOMER_FIELD = "customer";

    /**
     * 履约客户(收货客户、应收结算客户、货款收款客户)
     */
    private static final String ENTRY_CUSTOMER_FIELDS[] = new String[] { "reccustomer", "settlecustomer", "payingcustomer" };

    @Override
    public boolean isOnType(String type) {
        return "0".equals(type) || "1".equals(type);
    }

    @Override
    public Map<String, Set<String>> getConvertFields() {
        Map<String, Set<String>> fixFieldMap = new HashMap<>();
        // 采购入库单
        Set<String> purinFields = new HashSet<>();
        purinFields.add(HEAD_SUPPLIER_FIELD);
        purinFields.addAll(Arrays.asList(ENTRY_SUPPLIER_FIELDS));
        fixFieldMap.put("im_purinbill", purinFields);

        // 销售出库单
        Set<String> saloutFields = new HashSet<>();
        saloutFields.add(HEAD_CUSTOMER_FIELD);
        saloutFields.addAll(Arrays.asList(ENTRY_CUSTOMER_FIELDS));
        fixFieldMap.put("im_saloutbill", saloutFields);

        return fixFieldMap;
    }

    @Override
    public void prepareBillArgs(List<ConvertBillArgs> args) {

        // Null or empty input returns at once and leaves both maps as they are.
        if (args == null || args.isEmpty()) {
            // 赋值参数为空，无需预处理
            return;
        }

        // 收集交易路径的供应组织、需求组织

        Set<Long> supplierOrgIds = new HashSet<>(16);
        // Sets drop orgs shared by several bills, so each org id is queried once.
        Set<Long> demandOrgIds = new HashSet<>(16);
        for (ConvertBillArgs billArgs : args) {
            // 交易路径
            RelationEntryModel relationDetail = billArgs.getSettleRelationDetail();
            // A bill without a settle path adds no ids; convertHeads later gives it a fail reason.
            if (relationDetail == null) {
                // 没有交易路径；跳过
                continue;
            }

            Long supplierOrgId = relationDetail.getSupplierId();
            if (supplierOrgId != null) {
                supplierOrgIds.add(supplierOrgId);
            }

            Long demandOrgId = relationDetail.getDemandId();
            if (demandOrgId != null) {
                demandOrgIds.add(demandOrgId);
            }
        }

        // 加载组织对应内部供应商
        loadInnerPartners(supplierOrgIds, "bd_supplier", orgToInnerSup);

        // 加载组织对应内部客户
        loadInnerPartners(demandOrgIds, "bd_customer", orgToInnerCust);

    }

    /**
     * Loads records of entityName whose internal_company is among orgIds, that are enabled and
     * have status "C", reading only id and internal_company, and maps company id to record id. An
     * empty id set returns before any query.
     */
    private void loadInnerPartners(Set<Long> orgIds, String entityName, Map<Long, Long> resultMap) {
        if (orgIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("internal_company", "in", orgIds.toArray());
        filter.and("enable", "=", Boolean.TRUE).and("status", "=", "C");
        Map<Object, DynamicObject> partners =
                BusinessDataServiceHelper.loadFromCache(entityName, "id,internal_company", filter.toArray());
        // If two partners share one internal company, the one iterated last overwrites the earlier
        // entry.
        for (DynamicObject partner : partners.values()) {
            DynamicObject internalCompany = partner.getDynamicObject("internal_company");
            // Partners with no internal company add nothing.
            if (internalCompany != null) {
                resultMap.put(internalCompany.getLong("id"), partner.getLong("id"));
            }
        }
    }

    @Override
    public void convertHeads(ValueConvertHeadsArgs args) {
        String destEntity = args.getDestEntity();
        List<ConvertBillArgs> billArgsList = args.getBillArgsList();

        // An empty bill list returns before any metadata lookup.
        if (billArgsList.isEmpty()) {
            // 无需赋值
            return;
        }

        List<IDataEntityProperty> headProperties = null;
        List<IDataEntityProperty> entryProperties = null;
        // For any target other than these two, both property lists stay null and the loop only
        // records fail reasons for bills without a settle path.
        boolean isPurin = "im_purinbill".equals(destEntity);
        boolean isSalout = "im_saloutbill".equals(destEntity);

        if (isPurin) {
            // 采购入库单
            headProperties = filterValidFields(destEntity, new String[] { HEAD_SUPPLIER_FIELD });

            entryProperties = filterValidFields(destEntity, ENTRY_SUPPLIER_FIELDS);

        } else if (isSalout) {
            // 销售出库单
            headProperties = filterValidFields(destEntity, new String[] { HEAD_CUSTOMER_FIELD });

            entryProperties = filterValidFields(destEntity, ENTRY_CUSTOMER_FIELDS);
        }

        for (ConvertBillArgs billArgs : billArgsList) {

            RelationEntryModel relationDetail = billArgs.getSettleRelationDetail();

            // The fail reason is recorded and the bill is left unchanged.
            if (relationDetail == null) {
                // 交易路径为空，无法赋供应商/客户
                billArgs.addFailReason(ModelLang.settlePathDetailNotFound());
                continue;
            }

            if (isPurin) {
                Long supplierOrgId = relationDetail.getSupplierId();
                // A missing org id or a missing map entry skips the bill with no fail reason;
                // supplier org 100 with no matching enabled, status "C" supplier leaves the bill's
                // suppliers untouched.
                if (supplierOrgId == null) {
                    continue;
                }
                Long innerSupId = orgToInnerSup.get(supplierOrgId);
                if (innerSupId == null) {
                    continue;
                }
                // The head and every entry get the same internal supplier id.
                setPropertiesValue(billArgs, headProperties, innerSupId);

                // 设置分录字段
                setEntryFields(billArgs, entryProperties, innerSupId);

            } else if (isSalout) {
                Long demandOrgId = relationDetail.getDemandId();
                if (demandOrgId == null) {
                    continue;
                }
                Long innerCustId = orgToInnerCust.get(demandOrgId);
                if (innerCustId == null) {
                    continue;
                }

                // As on the purchase side, the head and every entry get the same internal customer
                // id.
                setPropertiesValue(billArgs, headProperties, innerCustId);

                // 设置分录字段
                setEntryFields(billArgs, entryProperties, innerCustId);
            }
        }
    }

    private void setEntryFields(ConvertBillArgs billArgs, List<IDataEntityProperty> properties, Object value) {
        // Only the "billentry" collection is written; a bill without it gets head values only.
        List<ConvertEntryArgs> entryArgsList = billArgs.getEntryArgsMap().get("billentry");
        if (entryArgsList == null) {
            return;
        }
        for (ConvertEntryArgs entryArg : entryArgsList) {
            setPropertiesValue(entryArg, properties, value);
        }

    }

    /**
     * Accepts bill or entry args through their shared type, so head and entry writes share this
     * loop; each property goes through the inherited setPropValue.
     */
    private void setPropertiesValue(AbstractConvetArgs billArgs, List<IDataEntityProperty> properties, Object value) {
        for (IDataEntityProperty property : properties) {
            setPropValue(billArgs, property, value);
        }
    }

    @Override
    public String description() {
        return ModelLang.vcInnerSupCustDesc();
    }

}
