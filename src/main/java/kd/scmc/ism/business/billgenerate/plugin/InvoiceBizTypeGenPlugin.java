/*
 * Fills the invoice biz type on purchase inbound target bills after value mapping.
 * afterMappingValue keeps values that are already set, gives the default record to bills with no
 * supplier, and collects supplier IDs for the rest. buildSupplierInvoiceBizMap then resolves
 * supplier to invoice category to invoice biz type in two batched lookups. Suppliers with no match
 * fall back to the default.
 */
package kd.scmc.ism.business.billgenerate.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.ism.lang.ModelLang;
import kd.sdk.scmc.ism.args.AfterMappingValueArgs;
import kd.sdk.scmc.ism.entity.SettleGenInfo;
import kd.sdk.scmc.ism.extpoint.ISettleGenBillPlugin;

/**
 * 发票开具类型赋值扩展点。
 * <p>
 * 业务说明：<br>
 * 单据上已带发票开具类型则保留；否则按供应商发票类别对应的开票方式赋值，<br>
 * 若无则取默认发票开具类型。<br>
 */
public class InvoiceBizTypeGenPlugin implements ISettleGenBillPlugin {

    /**
     * 默认发票开具类型ID
     */
    private static final Long DEFAULT_INVOICE_BIZ_ID = 1533341968170710016L;

    private static final String BD_SUPPLIER = "bd_supplier";
    private static final String BD_INVOICEBIZTYPE = "bd_invoicebiztype";
    private static final String APP_ID = "im";
    @Override
    public Set<String> getApplicableEntities() {
        // The plugin is applied only to the im_purinbill entity.
        return Collections.singleton("im_purinbill");
    }

    @Override
    public void afterMappingValue(AfterMappingValueArgs args) {
        List<SettleGenInfo> billArgsList = args.getSettleGenInfoList();
        if (billArgsList.isEmpty()) {
            return;
        }
        // The default record is loaded once per call and shared by every bill that needs it.
        DynamicObject defInvoiceBiz = BusinessDataServiceHelper.loadSingleFromCache(BD_INVOICEBIZTYPE,
                "number,id", new QFilter("id", "=", DEFAULT_INVOICE_BIZ_ID).toArray());
        // A set is used so that a supplier shared by many bills is queried only once.
        Set<Object> supplierIds = new HashSet<>(16);
        List<DynamicObject> needFillArgs = new ArrayList<>(billArgsList.size());
        // 第一步，收集待填充单据的供应商ID，已填充值的单据跳过，无供应商的取默认值
        for (SettleGenInfo billArg : billArgsList) {
            DynamicObject destObj = billArg.getTargetObjBill();
            DynamicObject invoiceBizType = destObj.getDynamicObject("invoicebiztype");
            if (invoiceBizType == null) {
                DynamicObject supplier = destObj.getDynamicObject("supplier");
                if (supplier != null) {
                    supplierIds.add(supplier.getPkValue());
                    // The target bill is kept, and its supplier is read again when the value is
                    // written back.
                    needFillArgs.add(billArg.getTargetObjBill());
                } else {
                    destObj.set("invoicebiztype", defInvoiceBiz);
                }
            }
        }
        if (needFillArgs.isEmpty()) {
            return;
        }
        // 第二步，构造供应商与开票方式的映射
        Map<Object, DynamicObject> supplierInvoiceBizMap = buildSupplierInvoiceBizMap(supplierIds);
        for (DynamicObject destObj : needFillArgs) {
            DynamicObject supplier = destObj.getDynamicObject("supplier");
            // The map is keyed by supplier primary key, so a supplier with no category or no
            // mapped type gets null here and takes the default.
            DynamicObject invoiceBiz = supplierInvoiceBizMap.get(supplier.getPkValue());
            destObj.set("invoicebiztype", invoiceBiz != null ? invoiceBiz : defInvoiceBiz);
        }

    }

    /**
     * Loads the given suppliers, maps their invoice category IDs to invoice biz types through a
     * remote service, and returns supplier primary key to biz type only for suppliers where both
     * links exist.
     */
    private Map<Object, DynamicObject> buildSupplierInvoiceBizMap(Set<Object> supplierIds) {
        // 供应商 ID -> 发票类别 ID -> 开票方式
        Map<Object,DynamicObject> supplierCache = BusinessDataServiceHelper.loadFromCache(
                BD_SUPPLIER, "id,invoicecategory", new QFilter("id", "in", supplierIds).toArray());
        // Suppliers without an invoice category are dropped before the service call.
        List<Long> invoiceCateIds = supplierCache.values().stream().map(s -> s.getDynamicObject("invoicecategory")).filter(Objects::nonNull).map(c -> c.getLong("id")).collect(Collectors.toList());
        // With no categories there is nothing to look up, so the remote call is skipped and every
        // waiting bill receives the default.
        if (invoiceCateIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // Calls getInvoiceBizTypes in the mpscmm/msbd CommonHelperService with the category IDs
        // and app ID "im"; the result is read as category ID to biz type.
        @SuppressWarnings("unchecked")
        Map<Long, DynamicObject> invoiceBizMap = (Map<Long, DynamicObject>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "msbd", "CommonHelperService",
                "getInvoiceBizTypes", new Object[]{invoiceCateIds, APP_ID});
        Map<Object, DynamicObject> result = new HashMap<>(supplierCache.size());
        for (DynamicObject supplier : supplierCache.values()) {
            DynamicObject invoiceCategory = supplier.getDynamicObject("invoicecategory");
            if (invoiceCategory != null) {
                DynamicObject invoiceBiz = invoiceBizMap.get(invoiceCategory.getLong("id"));
                if (invoiceBiz != null) {
                    result.put(supplier.getPkValue(),invoiceBiz );
                }
            }
        }
        return result;
    }

    @Override
    public String description() {
        return ModelLang.vcInvoiceBizTypeDesc();
    }

}
