/*
 * Static helpers for an inter-organization settlement price form. They cover four jobs: a modal
 * dialog for entering bill numbers, parsing of multi-value text, queries that filter IDs against
 * settlement logs, and swapping sales or purchase order references in settlement detail rows for
 * their downstream outbound or inbound bills traced through BOTP. The dialog round trip turns the
 * field's comma list into a list parameter, then folds the newline text returned in the callback
 * back into a comma list. For the downstream swap, call queryDownstreamBills first, then pass its
 * map to replaceOrderWithDownstream with the same validIds and idField.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.ism.common.consts.config.SettleLogConsts;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.FormLang;

/**
 * 组织间结算价相关操作工具类，封装了结算价处理过程中的可复用业务逻辑。
 */
public class OrgSettlePriceHelper {

    /** 多行输入框组件标识 */
    public static final String CALLBACK_BILLNO_INPUT = "bos_multitext";

    /** 销售订单实体 */
    public static final String ENTITY_SAL_ORDER = "sm_salorder";

    /** 采购订单实体 */
    public static final String ENTITY_PUR_ORDER = "pm_purorderbill";

    /** 销售出库单实体 */
    public static final String ENTITY_SAL_OUTBILL = "im_saloutbill";

    /** 采购入库单实体 */
    public static final String ENTITY_PUR_INBILL = "im_purinbill";

    private OrgSettlePriceHelper() {
        // 工具类，禁止实例化
    }

    // ==================== 单据编号输入对话框相关 ====================

    /**
     * 打开单据编号多行输入对话框
     *
     * @param view    视图
     * @param model   数据模型
     * @param plugin  回调注册对象的插件
     * @param billNoKey 单据编号字段标识
     */
    public static void openBillNoInputDialog(IFormView view, IDataModel model, AbstractFormPlugin plugin, String billNoKey) {
        // The field keeps bill numbers as one comma-separated string; it is split and trimmed so
        // the dialog gets a clean list, e.g. "A1, ,B2" becomes [A1, B2].
        String srcValue = (String) model.getValue(billNoKey);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(FormLang.billNoCaption());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        List<String> paramList = new ArrayList<>();
        if (StringUtils.isNotEmpty(srcValue)) {
            for (String item : srcValue.split(",")) {
                String trimmed = item.trim();
                if (StringUtils.isNotEmpty(trimmed)) {
                    paramList.add(trimmed);
                }
            }
        }
        // The list goes to the dialog under the key "params"; an empty field yields an empty list,
        // not null.
        parameter.setCustomParam("params", paramList);
        parameter.setFormId(CALLBACK_BILLNO_INPUT);
        // The callback action ID is the same constant as the form ID, which is how
        // handleClosedCallBack recognises this dialog's close event.
        parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_BILLNO_INPUT));
        view.showForm(parameter);
    }

    /**
     * 处理单据编号弹框关闭回调
     *
     * @param event   关闭回调事件
     * @param model   数据模型
     * @param billNoKey 单据编号字段标识
     * @param view    视图（用于显示超限提示）
     * @return 是否处理了该回调
     */
    public static boolean handleClosedCallBack(ClosedCallBackEvent event, IDataModel model, String billNoKey, IFormView view) {
        // Returns false for other callbacks so the calling plugin can route them elsewhere; a
        // close with no return data is also left unhandled.
        if (!CALLBACK_BILLNO_INPUT.equals(event.getActionId()) || event.getReturnData() == null) {
            return false;
        }
        Object returnDataObj = event.getReturnData();
        // Non-String return data changes nothing, yet the method still reports the callback as
        // handled.
        if (returnDataObj instanceof String) {
            // A null result means the text was over the length limit; the field is left unchanged
            // and false is returned.
            String formatted = formatBillNos((String) returnDataObj, view);
            if (formatted == null) {
                return false; // 超过最大长度
            }
            // Newlines become commas so the field keeps the format that openBillNoInputDialog
            // splits on, e.g. " A1 \n\nB2" formats to "A1\nB2" and is stored as "A1,B2".
            model.setValue(billNoKey, formatted.replace("\n", ","));
        }
        return true;
    }

    /**
     * 格式化单据编号文本（超限校验 + 去空行 + 去首尾空格）
     *
     * @param billNoText 输入文本
     * @param view       视图（用于显示超限提示，可为null）
     * @return 格式化后的文本，超过最大长度返回null
     */
    public static String formatBillNos(String billNoText, IFormView view) {
        // Empty or null input gives "" rather than null, so callers can tell empty input apart
        // from input over the limit.
        if (StringUtils.isEmpty(billNoText)) {
            return "";
        }
        // The limit applies to the raw character count before trimming; text of 1,000,001
        // characters is rejected even if most of it is blank lines.
        if (billNoText.length() > 1000000) {
            if (view != null) {
                view.showTipNotification(FormLang.billNoExceedMaxLength());
            }
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Only "\n" is used as a separator, but trim also strips a trailing "\r", so CRLF input
        // ends up with the same lines.
        for (String line : billNoText.split("\n")) {
            String trimmed = line.trim();
            if (StringUtils.isNotEmpty(trimmed)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(trimmed);
            }
        }
        return sb.toString();
    }

    /**
     * 解析单据编号参数（支持逗号和换行混合分隔）
     *
     * @param billNo 单据编号字符串
     * @return 解析后的数组，为空返回null
     */
    public static String[] parseBillNos(String billNo) {
        // Returns null, never an empty array, both for empty input and for input made only of
        // separators and spaces such as " , \n"; callers must null-check.
        if (StringUtils.isEmpty(billNo)) {
            return null;
        }
        List<String> result = new ArrayList<>();
        // The character class splits on either a comma or a newline, so "A1,B2\nC3" yields three
        // numbers.
        for (String no : billNo.split("[,\n]")) {
            String trimmed = no.trim();
            if (StringUtils.isNotEmpty(trimmed)) {
                result.add(trimmed);
            }
        }
        return result.isEmpty() ? null : result.toArray(new String[0]);
    }

    /**
     * 解析多选字段值（逗号分隔）
     *
     * @param value 逗号分隔的字符串
     * @return 解析后的Set，为空返回null
     */
    public static Set<String> parseMultiSelect(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        // A HashSet drops duplicates and does not keep input order, e.g. "b,a,b" gives {a, b}.
        Set<String> result = new HashSet<>();
        for (String item : value.split(",")) {
            String trimmed = item.trim();
            if (StringUtils.isNotEmpty(trimmed)) {
                result.add(trimmed);
            }
        }
        return result.isEmpty() ? null : result;
    }

    // ==================== 通用集合/属性安全取值 ====================

    /**
     * 从多选基础资料集合中提取基础资料ID集合
     *
     * @param col 动态对象集合
     * @return 基础资料ID集合
     */
    public static Set<Long> getMultiBaseIds(DynamicObjectCollection col) {
        // Never returns null; an empty or null collection gives a new empty set.
        if (col == null || col.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<Long> ids = new HashSet<>(col.size());
        for (DynamicObject obj : col) {
            // Each element's referenced object under "fbasedataid" supplies the ID; missing
            // references and ID 0 are skipped.
            DynamicObject fbasedataid = obj.getDynamicObject("fbasedataid");
            if (fbasedataid != null) {
                long id = fbasedataid.getLong("id");
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * 安全获取动态对象属性值
     *
     * @param obj          动态对象
     * @param propertyName 属性名称
     * @param defaultValue 默认值
     * @return 属性值或默认值
     */
    public static Object safeGetValue(DynamicObject obj, String propertyName, Object defaultValue) {
        // Checks that the entity type declares the property before calling get, so an undeclared
        // name and a null value both yield defaultValue.
        if (obj == null || !obj.getDataEntityType().getProperties().containsKey(propertyName)) {
            return defaultValue;
        }
        Object value = obj.get(propertyName);
        return value == null ? defaultValue : value;
    }

    // ==================== 结算日志过滤相关 ====================

    /**
     * 根据结算日志创建状态过滤源单ID，不加载分录明细
     *
     * @param srcIds 源单ID集合
     * @return 符合条件的源单ID集合
     */
    public static Set<Long> filterBySettleLogStatus(Set<Long> srcIds) {
        if (CommonUtils.collectionIsEmpty(srcIds)) {
            return new HashSet<>(0);
        }
        // Only logs with createstatus "A" count. The result is a subset of srcIds, IDs without
        // such a log drop out, and several logs for one source collapse into a single ID.
        DynamicObjectCollection logs = QueryServiceHelper.query(
                "ism_settlelog",
                "sourceid",
                new QFilter[]{
                        new QFilter("sourceid", "in", srcIds),
                        new QFilter("createstatus", "=", "A")
                });
        Set<Long> validIds = new HashSet<>(srcIds.size());
        if (logs != null) {
            for (DynamicObject log : logs) {
                validIds.add(log.getLong("sourceid"));
            }
        }
        return validIds;
    }

    /**
     * 根据结算日志过滤结算单ID，同时加载分录明细字段（结算单ID、结算关系、结算路径）
     *
     * @param srcIds       源单ID集合
     * @param addFilter    附加的过滤条件
     * @return 结算日志分录映射 Map<结算单ID, 结算日志DynamicObject>
     */
    public static Map<Long, DynamicObject> filterBySettleLogStatusWithDetail(Set<Long> srcIds, QFilter addFilter) {
        if (CommonUtils.collectionIsEmpty(srcIds)) {
            return new HashMap<>(0);
        }
        // Selects the source ID plus the settlement bill ID, settlement relation and settlement
        // path entry fields, in the field syntax built by SettleLogConsts.buildEntryFields.
        String selectFields = "sourceid,"
                + SettleLogConsts.buildEntryFields(
                "settlebillid",
                "settlerelation",
                "settlepath");
        // Unlike filterBySettleLogStatus, the status condition is not fixed here; the caller
        // supplies it through addFilter.
        DynamicObjectCollection logs = QueryServiceHelper.query(
                "ism_settlelog",
                selectFields,
                new QFilter[]{
                        new QFilter("sourceid", "in", srcIds),
                        addFilter
                });
        Map<Long, DynamicObject> resultMap = new HashMap<>(srcIds.size());
        if (logs != null) {
            for (DynamicObject log : logs) {
                long settlebillId = log.getLong("settlebillid");
                // The map is keyed by settlement bill ID, not source ID. Rows with ID 0 are
                // skipped, and when several rows share an ID the last one read wins.
                if (settlebillId != 0L) {
                    resultMap.put(settlebillId, log);
                }
            }
        }
        return resultMap;
    }

    // ==================== 订单平推下游单据相关 ====================

    /**
     * 批量查询分录中销售/采购订单经BOTP关联的下游单据
     *
     * @param priceDetails      结算单分录明细
     * @param validIds          有效ID集合
     * @param idField           用于与有效ID集合比对的字段标识
     * @return Map<源订单分录ID, 下游单据信息Map {id, entryid, billno, entityType}>
     */
    public static Map<Long, Map<String, Object>> queryDownstreamBills(
            DynamicObjectCollection priceDetails,
            Set<Long> validIds,
            String idField) {

        // Outer key is the order entity type, inner map goes from bill ID to that bill's entry
        // IDs, so each order type needs only one BOTP trace call.
        Map<String, Map<Long, Set<Long>>> orderInfoByType = new HashMap<>(4);

        // Rows whose idField value is not in validIds are ignored; replaceOrderWithDownstream
        // applies the same check, so both calls must get the same validIds and idField.
        for (DynamicObject detail : priceDetails) {
            long id = detail.getLong(idField);
            if (!validIds.contains(id)) {
                continue;
            }
            String supplyType = detail.getString("supplytype");
            String demandType = detail.getString("demandtype");
            long supplyBillId = detail.getLong("supplybillid");
            long supplyEntryId = detail.getLong("supplierentryid");
            long demandBillId = detail.getLong("demandbillid");
            long demandEntryId = detail.getLong("demandentryid");

            // The supply side is traced only for sales orders and the demand side only for
            // purchase orders, and only when both bill and entry IDs are non-zero. One row can add
            // to both groups.
            if (ENTITY_SAL_ORDER.equals(supplyType) && supplyEntryId != 0 && supplyBillId != 0) {
                orderInfoByType.computeIfAbsent(ENTITY_SAL_ORDER, k -> new HashMap<>(16))
                        .computeIfAbsent(supplyBillId, k -> new HashSet<>(4))
                        .add(supplyEntryId);
            }

            if (ENTITY_PUR_ORDER.equals(demandType) && demandEntryId != 0 && demandBillId != 0) {
                orderInfoByType.computeIfAbsent(ENTITY_PUR_ORDER, k -> new HashMap<>(16))
                        .computeIfAbsent(demandBillId, k -> new HashSet<>(4))
                        .add(demandEntryId);
            }
        }

        // Both order types write into this one map keyed by source entry ID.
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (orderInfoByType.containsKey(ENTITY_SAL_ORDER)) {
            // Sales order entries are traced to sales outbound bills and purchase order entries to
            // purchase inbound bills, both from the "billentry" entry.
            queryDownstreamByBotp(ENTITY_SAL_ORDER, "billentry", ENTITY_SAL_OUTBILL,
                    orderInfoByType.get(ENTITY_SAL_ORDER), result);
        }
        if (orderInfoByType.containsKey(ENTITY_PUR_ORDER)) {
            queryDownstreamByBotp(ENTITY_PUR_ORDER, "billentry", ENTITY_PUR_INBILL,
                    orderInfoByType.get(ENTITY_PUR_ORDER), result);
        }

        return result;
    }

    /**
     * 将供应/需求单据替换为平推后的下游单据
     *
     * @param priceDetails      结算单分录明细
     * @param validIds          有效ID集合
     * @param downstreamBillMap 平推下游单据映射
     * @param idField           用于与有效ID集合比对的字段标识
     */
    public static void replaceOrderWithDownstream(
            DynamicObjectCollection priceDetails,
            Set<Long> validIds,
            Map<Long, Map<String, Object>> downstreamBillMap,
            String idField) {
        // Rows are changed in place; nothing is returned.
        for (DynamicObject detail : priceDetails) {
            long id = detail.getLong(idField);
            if (!validIds.contains(id)) {
                continue;
            }

            String supplyType = detail.getString("supplytype");
            long supplyEntryId = detail.getLong("supplierentryid");
            // The lookup key is the source entry ID, matching how queryDownstreamByBotp keys its
            // result. When no downstream bill was found, the row keeps its order reference.
            if (ENTITY_SAL_ORDER.equals(supplyType) && supplyEntryId != 0) {
                Map<String, Object> downstream = downstreamBillMap.get(supplyEntryId);
                if (downstream != null) {
                    // All four supply fields are replaced together so type, number, bill ID and
                    // entry ID stay consistent; the demand side below does the same.
                    detail.set("supplytype", downstream.get("entityType"));
                    detail.set("supplynum", downstream.get("billno"));
                    detail.set("supplybillid", downstream.get("id"));
                    detail.set("supplierentryid", downstream.get("entryid"));
                }
            }

            String demandType = detail.getString("demandtype");
            long demandEntryId = detail.getLong("demandentryid");
            if (ENTITY_PUR_ORDER.equals(demandType) && demandEntryId != 0) {
                Map<String, Object> downstream = downstreamBillMap.get(demandEntryId);
                if (downstream != null) {
                    detail.set("demandtype", downstream.get("entityType"));
                    detail.set("demandnum", downstream.get("billno"));
                    detail.set("demandbillid", downstream.get("id"));
                    detail.set("demandentryid", downstream.get("entryid"));
                }
            }
        }
    }

    /**
     * 判断是否需要平推下游检查（即该分录的供应或需求单据是销售/采购订单）
     *
     * @param detail 结算单分录
     * @return true-需要平推下游检查
     */
    public static boolean needDownstreamReplace(DynamicObject detail) {
        String supplyType = detail.getString("supplytype");
        String demandType = detail.getString("demandtype");
        // The calls run on the constants, so a null type simply yields false.
        return ENTITY_SAL_ORDER.equals(supplyType) || ENTITY_PUR_ORDER.equals(demandType);
    }

    /**
     * 基于BOTP下游关系链查询多个单据的多个分录对应的下游单据（仅取已审核的虚单）
     *
     * @param sourceEntity     源单据实体编码（如 "sm_salorder"）
     * @param sourceEntryKey   源单据分录标识（如 "billentry"）
     * @param targetEntity     目标单据实体编码（如 "im_saloutbill"）
     * @param billEntryIdsMap  单据ID → 分录ID集合 的映射
     * @param result           输出参数，结果按源分录ID写入此Map（同键数据会被覆盖）
     */
    public static void queryDownstreamByBotp(
            String sourceEntity,
            String sourceEntryKey,
            String targetEntity,
            Map<Long, Set<Long>> billEntryIdsMap,
            Map<Long, Map<String, Object>> result) {

        // Bill and entry IDs from every bill go into one flat request; entries are no longer
        // paired with their bills when the trace is loaded.
        Set<Long> allBillIds = billEntryIdsMap.keySet();
        Set<Long> allEntryIds = new HashSet<>(16);
        for (Set<Long> entryIds : billEntryIdsMap.values()) {
            allEntryIds.addAll(entryIds);
        }

        OperateOption option = OperateOption.create();
        // Passes the variable "botp_track_only_dirt_link" as "true" to the link trace loader.
        option.setVariableValue("botp_track_only_dirt_link", "true");

        List<BFRowLinkDownNode> downNodes = BFTrackerServiceHelper.loadLinkDownNodes(
                sourceEntity,
                sourceEntryKey,
                allBillIds.toArray(new Long[0]),
                allEntryIds.toArray(new Long[0]),
                option);

        if (downNodes == null || downNodes.isEmpty()) {
            return;
        }

        // The target entity's main table ID is used to pick, among a node's downstream rows, only
        // those that belong to the target entity.
        TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(targetEntity, targetEntity);
        Long targetMainTableId = targetTableDefine.getTableId();

        // 每个源分录只取第一个属于目标实体主表的下游行
        Map<Long, long[]> srcEntryToDownInfo = new HashMap<>(16);
        for (BFRowLinkDownNode node : downNodes) {
            Long srcEntryId = node.getRowId().getEntryId();
            // Only the first node for each source entry is used; later nodes for the same entry
            // are skipped.
            if (srcEntryToDownInfo.containsKey(srcEntryId)) {
                continue;
            }
            Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
            if (tNodes == null || tNodes.isEmpty()) {
                continue;
            }
            // The first downstream row in map iteration order that matches the target main table
            // wins; the break stops the search.
            for (Map.Entry<BFRowId, BFRowLinkDownNode> tEntry : tNodes.entrySet()) {
                BFRowId tRowId = tEntry.getValue().getRowId();
                if (targetMainTableId.equals(tRowId.getMainTableId())) {
                    srcEntryToDownInfo.put(srcEntryId, new long[]{tRowId.getBillId(), tRowId.getEntryId()});
                    break;
                }
            }
        }

        // With no matching downstream row, result is left untouched.
        if (srcEntryToDownInfo.isEmpty()) {
            return;
        }

        Set<Long> downBillIds = new HashSet<>(srcEntryToDownInfo.size());
        for (long[] info : srcEntryToDownInfo.values()) {
            downBillIds.add(info[0]);
        }
        Map<Long, String> billNoMap = new HashMap<>(downBillIds.size());
        // One query loads bill numbers for every candidate downstream bill, keeping only virtual
        // bills with billstatus "C".
        DynamicObjectCollection bills = QueryServiceHelper.query(
                targetEntity, "id,billno",
                new QFilter[]{new QFilter("id", "in", downBillIds),
                        new QFilter("isvirtualbill", "=", Boolean.TRUE),
                        new QFilter("billstatus", "=", "C")});
        if (bills != null) {
            for (DynamicObject bill : bills) {
                billNoMap.put(bill.getLong("id"), bill.getString("billno"));
            }
        }

        for (Map.Entry<Long, long[]> entry : srcEntryToDownInfo.entrySet()) {
            Long srcEntryId = entry.getKey();
            long downBillId = entry.getValue()[0];
            long downEntryId = entry.getValue()[1];
            String billNo = billNoMap.get(downBillId);
            // If the chosen downstream bill failed the virtual or status filter, the source entry
            // gets no result; other downstream rows of that entry are not tried.
            if (billNo == null) {
                continue;
            }
            // The keys "id", "entryid", "billno" and "entityType" are the ones
            // replaceOrderWithDownstream reads.
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", downBillId);
            info.put("entryid", downEntryId);
            info.put("billno", billNo);
            info.put("entityType", targetEntity);
            // An existing entry for the same source entry ID is overwritten.
            result.put(srcEntryId, info);
        }
    }

    /**
     * 从UI显示字段中解析单据编号（去除行号后缀）
     *
     * @param billNos    输出参数，解析后的单据编号放入此Set
     * @param displayStr UI显示字段值（每行为单据编号，可带行号后缀）
     */
    public static void collectBillNosFromDisplay(Set<String> billNos, String displayStr) {
        if (displayStr == null || displayStr.isEmpty()) {
            return;
        }
        // Each line may end in a row suffix that starts at the last space followed by the
        // row-number label; for example "SO001 " plus label plus "3" leaves "SO001".
        String[] lines = displayStr.split("\n");
        for (String line : lines) {
            int rowIdx = line.lastIndexOf(" " + FormLang.rowNoField());
            // rowIdx must be above 0, so a line that begins with the suffix is kept whole
            // (trimmed) instead of being cut to an empty number.
            String billNo = rowIdx > 0 ? line.substring(0, rowIdx).trim() : line.trim();
            if (!billNo.isEmpty()) {
                // Results go into the caller's set, so duplicates across lines and calls collapse;
                // blank lines are skipped.
                billNos.add(billNo);
            }
        }
    }
}
