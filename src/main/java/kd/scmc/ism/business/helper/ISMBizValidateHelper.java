/*
 * Checks the settlement bills of one request and records each failure in a BillValidateResult
 * under the source bill ID and the settlement bill ID. collectZeroPriceFail and
 * collectConsistencyFail are independent entry points, each switched by a background parameter
 * read from the request context. The zero-price check scans the supply/demand bill couples for
 * missing or non-positive prices. The consistency check groups the generated settlement bills
 * through the settlement logs and compares stock fields across the outbound and inbound entries
 * that come from the same source entry.
 */
package kd.scmc.ism.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.result.BillValidateResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * <p>Description: 账单校验帮助类        </p>
 */
public class ISMBizValidateHelper {

    /**
     * Adds one failure per settlement bill in every couple that breaks a price rule, so all bills
     * of a failing couple get the same zero-price message.
     */
    public static void collectZeroPriceFail(ISMRequestContext reqContext, BillValidateResult result) {
        // 无价校验参数，默认为允许无价
        boolean allowZeroPrice = true;
        // An empty or absent parameter keeps the default. Otherwise Boolean.parseBoolean accepts
        // only "true" after trimming and lowercasing, so " TRUE " allows zero prices while "yes"
        // or "1" forbids them.
        String paramValue = reqContext.getBackGroundParamValue("ism_price_allow_zero");
        if (StringUtils.isNotEmpty(paramValue)) {
            paramValue = paramValue.trim().toLowerCase();
            allowZeroPrice = Boolean.parseBoolean(paramValue);
        }

        // This switch adds a second, independent trigger that checks the raw prices on purchase
        // inbound entries.
        boolean purinPrice = SystemCallParamHelper.isPurInPrice();
        // 允许无价且不校验采购入库价格时，直接返回
        if (allowZeroPrice && !purinPrice) {
            return;
        }

        List<CoupleSettleBillsModel> cpBillModels = reqContext.getSupDemBillInfos();
        String zeroPriceMsg = PricingLang.getZeroPrice();

        for (CoupleSettleBillsModel cpModel : cpBillModels) {
            // 不允许无价且存在无价分录，或校验采购入库价格且采购入库单无价
            if (!allowZeroPrice && isZeroPrice(cpModel.getEntries())
                    || purinPrice && isPurInZeroPrice(cpModel)) {
                Long srcBillId = cpModel.getSrcBillModel().getId();
                List<SettleBillModel> models = cpModel.getModels();
                for (SettleBillModel model : models) {
                    result.addFailInfo(srcBillId, model.getId(), zeroPriceMsg);
                }
            }
        }
    }

    /**
     * Returns true only when the couple contains a purchase inbound bill and one of its entries,
     * other than a gift or an "acp" settle-source entry, has a raw "price" of zero or below.
     */
    private static boolean isPurInZeroPrice(CoupleSettleBillsModel cpModel) {
        List<SettleBillModel> models = cpModel.getModels();
        boolean isPurinBill = false;
        for (SettleBillModel model : models) {
            if (model.getBillEntityType().equals("im_purinbill")){
                isPurinBill = true;
                break;
            }
        }
        if (isPurinBill){
            List<CoupleSettleBillEntriesModel> entriesModels = cpModel.getEntries();
            for (CoupleSettleBillEntriesModel cpEntryModel : entriesModels) {
                PricingInfo pricingInfo = cpEntryModel.getPricingInfo();
                if (pricingInfo != null && "acp".equals(pricingInfo.getSettleSource())) {
                    // 自动取存货核算价格不校验
                    continue;
                }
                // A missing "isgift" value counts as not a gift, so such entries are still
                // checked.
                boolean isGift = cpEntryModel.getValueWithDef("isgift", Boolean.FALSE);
                if (isGift) {
                    continue;
                }
                List<SettleBillEntryModel> entryModels = cpEntryModel.getModels();
                for (SettleBillEntryModel entryModel : entryModels) {
                    if ("im_purinbill".equals(entryModel.getBillEntityType())) {
                        BigDecimal price = entryModel.getObj().getBigDecimal("price");
                        // The test is compareTo >= 0, so negative prices fail too. For example, a
                        // price of -1 fails here but passes isZeroPrice, which only rejects exact
                        // zero.
                        if (BigDecimal.ZERO.compareTo(price) >= 0) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Works on the repriced values of the couple entries rather than the bill entries' own "price"
     * field. It stops at the first entry whose price or tax-inclusive price is null or exactly
     * zero.
     */
    private static boolean isZeroPrice(List<CoupleSettleBillEntriesModel> cpEntryModels) {
        for (CoupleSettleBillEntriesModel cpEntryModel : cpEntryModels) {
            BigDecimal price = cpEntryModel.getRePrice();
            BigDecimal taxPrice = cpEntryModel.getRePriceWithTax();
            PricingInfo pricingInfo = cpEntryModel.getPricingInfo();
            if (pricingInfo != null && "acp".equals(pricingInfo.getSettleSource())) {
                // 自动取存货核算价格不校验
                continue;
            }
            boolean isGift = cpEntryModel.getValueWithDef("isgift", Boolean.FALSE);
            if (isGift) {
                continue;
            }
            // 单价或含税单价为空或为零
            if (price == null || taxPrice == null || BigDecimal.ZERO.compareTo(price) == 0
                    || BigDecimal.ZERO.compareTo(taxPrice) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only when the parameter allows it and there are both settlement logs and generated
     * bills to match; otherwise it returns without adding failures.
     */
    public static void collectConsistencyFail(ISMRequestContext reqContext, BillValidateResult result) {
        // 一致性校验参数，默认为校验
        boolean consistencyValidate = true;
        String paramValue = reqContext.getBackGroundParamValue("ism_consistvalidate");
        if (StringUtils.isNotEmpty(paramValue)) {
            paramValue = paramValue.trim().toLowerCase();
            consistencyValidate = Boolean.parseBoolean(paramValue);
        }
        if (!consistencyValidate) {
            return;
        }


        Map<Long, SettleLogHandler> allLogs = reqContext.getAllLogs();
        if (allLogs == null || allLogs.isEmpty()) {
            return;
        }

        Map<Long, SettleBillModel> generateBillModels = reqContext.getGenerateBillModels();
        if (generateBillModels == null || generateBillModels.isEmpty()) {
            return;
        }

        // Each source bill's log is processed on its own, so bills from different source bills are
        // never compared with each other.
        for (Map.Entry<Long, SettleLogHandler> logEntry : allLogs.entrySet()) {
            // 按分组标识和主业务组织分组收集账单
            Map<String, List<SettleBillModel>> orgBillGroups = new HashMap<>(16);

            Long srcBillId = logEntry.getKey();
            SettleLogHandler logHandler = logEntry.getValue();
            DynamicObjectCollection logEntries = logHandler.getDataLogInfo();
            for (DynamicObject logEntryObj : logEntries) {
                // The log row links a group key to a settlement bill ID. Rows whose bill was not
                // generated in this request, or whose bill has no main business org, drop out.
                String groupKey = logEntryObj.getString("groupkey");
                long settleBillId = logEntryObj.getLong("settlebillid");
                SettleBillModel billModel = generateBillModels.get(settleBillId);
                if (billModel == null) {
                    continue;
                }
                DynamicObject mainBizOrg = billModel.getMainBizOrg();
                if (mainBizOrg == null) {
                    continue;
                }
                Long orgId = DynamicObjectUtil.getPkValue(mainBizOrg);

                // The key concatenates the group key and the org ID with no separator, e.g. "G1"
                // and 100 give "G1100". Bills sharing both end up in one list.
                CommonUtils.mapGetListValue(orgBillGroups, groupKey + orgId).add(billModel);
            }

            // 需要校验一致性的字段
            IDataEntityProperty[][] consistencyFieldProps = getConsistencyFieldProps();
            // 按分组校验一致性
            for (Map.Entry<String, List<SettleBillModel>> orgBillGroup : orgBillGroups.entrySet()) {
                List<SettleBillModel> value = orgBillGroup.getValue();
                // A group with a single bill has nothing to compare against.
                if (value.size() > 1) {
                    isConsistencyValue(value, srcBillId, result, consistencyFieldProps);
                }
            }
        }

    }

    /**
     * Compares only sales outbound and purchase inbound entries. It reports, per bill, which
     * fields differ and on which entry seq numbers.
     */
    private static void isConsistencyValue(List<SettleBillModel> value, Long srcBillId, BillValidateResult result,
            IDataEntityProperty[][] consistencyFieldProps) {
        // 按源单分录分组
        Map<Long, Map<String, List<Integer>>> failInfos = new HashMap<>(16);
        Map<Long, List<SettleBillEntryModel>> srcEntryGroups = new LinkedHashMap<>(16);
        for (SettleBillModel billModel : value) {
            if (!"im_saloutbill".equals(billModel.getBillEntityType())
                    && !"im_purinbill".equals(billModel.getBillEntityType())) {
                continue;
            }
            for (SettleBillEntryModel entry : billModel.getEntries()) {
                Long srcEntryId = (Long)entry.getValue("srcbillentryid");
                // When the source entry ID fails idIsNotNull, the entry's own ID is the key, so
                // that entry forms its own group and is skipped below.
                Long groupKey = CommonUtils.idIsNotNull(srcEntryId) ? srcEntryId : entry.getId();
                CommonUtils.mapGetListValue(srcEntryGroups, groupKey).add(entry);
            }
        }
        for (Map.Entry<Long, List<SettleBillEntryModel>> group : srcEntryGroups.entrySet()) {
            List<SettleBillEntryModel> entries = group.getValue();
            if (entries.size() <= 1) {
                // 只有一条分录时，不存在一致性校验
                continue;
            }
            List<IDataEntityProperty[]> failedFields = new ArrayList<>(16);
            // For each outbound/inbound field pair, every entry reads the side that matches its
            // bill type. Differing values mark the pair as failed. For example, warehouse pk 5 on
            // the outbound entry and pk 7 on the inbound entry give two keys.
            for (IDataEntityProperty[] fieldProps : consistencyFieldProps) {
                // 收集对应出入库字段
                Set<Object> keys = new HashSet<>(16);
                for (SettleBillEntryModel entry : entries) {
                    IDataEntityProperty prop = getField(fieldProps, entry);
                    Object valueKey = getFieldValue(entry.getObj(), prop);
                    keys.add(valueKey);
                }
                if (keys.size() > 1) {
                    failedFields.add(fieldProps);
                }
            }
            if (!failedFields.isEmpty()) {
                for (SettleBillEntryModel entry : entries) {
                    List<String> fields = new ArrayList<>(16);
                    for (IDataEntityProperty[] failedField : failedFields) {
                        fields.add(getField(failedField, entry).getDisplayName().getLocaleValue());
                    }
                    // 不一致字段收集
                    int seq = entry.getObj().getInt("seq");
                    // Failures nest by bill ID, then by the comma-joined failed field names,
                    // collecting seq numbers. LinkedHashMap keeps the order in which they were
                    // first seen.
                    failInfos.computeIfAbsent(entry.getBillModel().getId(), k -> new LinkedHashMap<>(16))
                            .computeIfAbsent(String.join(",", fields), k -> new ArrayList<>(16)).add(seq);
                }
            }
        }
        // All bills in the list share one group key that includes the org ID, so the first bill's
        // org stands for the group in the message.
        DynamicObject mainBizOrg = value.get(0).getMainBizOrg();
        for (Map.Entry<Long, Map<String, List<Integer>>> entry : failInfos.entrySet()) {
            List<String> detailList = new ArrayList<>(16);
            for (Map.Entry<String, List<Integer>> fieldEntry : entry.getValue().entrySet()) {
                detailList.add(ModelLang.billDataInconsistentFieldEntry(fieldEntry.getKey(), fieldEntry.getValue()));
            }
            String fieldDetails = String.join(" ", detailList);
            // Each bill yields one failure whose message joins every field/seq detail with spaces.
            result.addFailInfo(srcBillId,
                entry.getKey(), ModelLang.billDataInconsistentSummary(mainBizOrg, fieldDetails));
        }
    }

    /**
     * Any bill type other than sales outbound takes the inbound-side property. Only the two bill
     * types filtered above reach this method.
     */
    private static IDataEntityProperty getField(IDataEntityProperty[] fieldProps, SettleBillEntryModel entry) {
        boolean isOutbound = "im_saloutbill".equals(entry.getBillEntityType());
        return isOutbound ? fieldProps[0] : fieldProps[1];
    }

    // 需要校验一致性的字段映射关系（出库字段 -> 入库字段）
    private static final String[][] CONSISTENCY_FIELDS = {{"warehouse", "warehouse"}, {"location", "location"},
            {"outinvtype", "invtype"}, {"outinvstatus", "invstatus"}, {"outowner", "owner"},
            {"outownertype", "ownertype"}, {"entrysettleorg", "entrysettleorg"}, {"lotnumber", "lotnumber"},
            {"tracknumber", "tracknumber"}, {"configuredcode", "configuredcode"}, {"project", "project"},
            {"wbs", "wbs"}};

    /**
     * Builds one row per CONSISTENCY_FIELDS pair: column 0 is the property from the sales outbound
     * metadata and column 1 is from the purchase inbound metadata.
     */
    private static IDataEntityProperty[][] getConsistencyFieldProps() {
        MainEntityType saloutType = MetadataServiceHelper.getDataEntityType("im_saloutbill");
        MainEntityType purinType = MetadataServiceHelper.getDataEntityType("im_purinbill");
        IDataEntityProperty[][] props = new IDataEntityProperty[CONSISTENCY_FIELDS.length][2];
        for (int i = 0; i < CONSISTENCY_FIELDS.length; i++) {
            // 出库字段
            props[i][0] = saloutType.findProperty(CONSISTENCY_FIELDS[i][0]);
            // 入库字段
            props[i][1] = purinType.findProperty(CONSISTENCY_FIELDS[i][1]);
        }
        return props;
    }

    /**
     * A null property gives null. Referenced objects reduce to their primary key, so two entries
     * pointing at the same record compare equal even when they are different instances.
     */
    private static Object getFieldValue(DynamicObject obj, IDataEntityProperty property) {
        if (property == null) {
            return null;
        }
        Object value = obj.get(property.getName());
        if (value instanceof DynamicObject) {
            return DynamicObjectUtil.getPkValue((DynamicObject)value);
        }
        return value;
    }

}
