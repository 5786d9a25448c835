/*
 * Turns a business event into BOTP pushes from source bills to target bills, and always returns
 * null. handleEvent parses the event source as a JSON list. Each item's "billinfo" maps a source
 * entity number to a map of bill id (as a string) to a list of entry ids. executePush builds one
 * selected row per entry, buildPushArgs sets the source and target, and doPushBill pushes and
 * auto-saves the target bill, logging any failure. Each bill is pushed in its own try block, so a
 * failing bill is logged and the remaining bills are still pushed.
 */
package kd.scmc.ism.formplugin.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 单据下推事件插件
 */
public class IsmPriceBotpBillEventPlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(IsmPriceBotpBillEventPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        String eventData = kdBizEvent.getSource();
        logger.info("IsmEventPlugin 收到事件, data={}", eventData);

        // An empty or missing payload ends handling before any parsing is attempted.
        if (eventData == null || eventData.isEmpty()) {
            return null;
        }

        // Expected shape, for example [{"billinfo":{"im_saloutbill":{"1001":[2001,2002]}}}], which
        // pushes entries 2001 and 2002 of bill 1001.
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(
                eventData, List.class);
        if (dataList == null || dataList.isEmpty()) {
            return null;
        }

        for (Map<String, Object> dataItem : dataList) {
            Object billInfoObj = dataItem.get("billinfo");
            // Items without a map under "billinfo" are skipped rather than failing the whole
            // event.
            if (!(billInfoObj instanceof Map)) {
                continue;
            }
            // The cast is unchecked, so the inner key and value types are only checked when used:
            // a non-number entry id fails inside executePush's per-bill try block.
            @SuppressWarnings("unchecked")
            Map<String, Map<String, List<Number>>> billInfo = (Map<String, Map<String, List<Number>>>) billInfoObj;

            for (Map.Entry<String, Map<String, List<Number>>> entityEntry : billInfo.entrySet()) {
                String entityNumber = entityEntry.getKey();
                Map<String, List<Number>> billEntryMap = entityEntry.getValue();
                // Entity numbers with no bills are skipped, so no push is made for them.
                if (billEntryMap == null || billEntryMap.isEmpty()) {
                    continue;
                }
                executePush(entityNumber, billEntryMap);
            }
        }

        return null;
    }

    /**
     * 执行单据下推
     *
     * @param sourceEntityNumber 来源单据类型标识
     * @param billEntryMap       单据ID与分录ID映射
     */
    private void executePush(String sourceEntityNumber,
                              Map<String, List<Number>> billEntryMap) {
        logger.info("IsmPriceBotpBillEventPlugin 执行下推, sourceEntity={}, billEntryMap={}",
                sourceEntityNumber, billEntryMap);

        // Each bill is pushed separately, so a bill's selected rows all share one header id.
        for (Map.Entry<String, List<Number>> billEntry : billEntryMap.entrySet()) {
            // 单据ID
            long billId = Long.parseLong(billEntry.getKey());
            List<Number> entryIdList = billEntry.getValue();
            // A bill with no entry ids produces no push.
            if (entryIdList == null || entryIdList.isEmpty()) {
                continue;
            }

            try {
                // 构造下推选中的分录行
                List<ListSelectedRow> selectedRows = new ArrayList<>(entryIdList.size());
                for (Number eid : entryIdList) {
                    long entryId = eid.longValue();
                    ListSelectedRow row = new ListSelectedRow();
                    row.setPrimaryKeyValue(billId);
                    // All selected rows point at the "billentry" entry entity, so the ids in the
                    // payload must be ids of that entry.
                    row.setEntryEntityKey("billentry");
                    row.setEntryPrimaryKeyValue(entryId);
                    selectedRows.add(row);
                }

                PushArgs pushArgs = buildPushArgs(sourceEntityNumber, selectedRows);
                doPushBill(sourceEntityNumber, pushArgs);
            } catch (Exception e) {
                // The exception is caught per bill, so later bills in the same map are still
                // pushed.
                logger.error("IsmPriceBotpBillEventPlugin 下推异常, sourceEntity={}, billId={}",
                        sourceEntityNumber, billId, e);
            }
        }
    }

    /**
     * The target depends on the source: im_saloutbill goes to ar_finarbill and im_purinbill goes
     * to ap_finapbill. No other source type gets a target set here. The push is run with rights
     * set, a conversion report and auto-save.
     */
    private static PushArgs buildPushArgs(String sourceEntityNumber,
            List<ListSelectedRow> selectedRows) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntityNumber);//源单标识
        if (sourceEntityNumber.equals("im_saloutbill")) {
            pushArgs.setTargetEntityNumber("ar_finarbill");//目标单标识
        }
        if (sourceEntityNumber.equals("im_purinbill")) {
            pushArgs.setTargetEntityNumber("ap_finapbill");//目标单标识
        }
        pushArgs.setHasRight(true); // 是否检查目标单新增权限
        pushArgs.setBuildConvReport(true);//是否生成转换规则报告 ConvertOperationResult
        pushArgs.setAutoSave(true);//是否自动保存生成的目标单
        pushArgs.setSelectedRows(selectedRows);//下推选中的分录
        return pushArgs;
    }

    private static void doPushBill(String sourceEntityNumber, PushArgs pushArgs) {
        // pushAndSave converts and saves in one call. A successful result is not logged, and only
        // a null or unsuccessful result is reported.
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
        if (result == null){
            logger.error("IsmPriceBotpBillEventPlugin 下推返回null, sourceEntity={}", sourceEntityNumber);
            return;
        }
        if (!result.isSuccess()) {
            // Joins the fail messages of every source bill report with "; ", so a single log line
            // carries the reasons for all bills in this push.
            StringBuilder sb = new StringBuilder();
            List<SourceBillReport> reports = result.getBillReports();
            if (reports != null) {
                for (SourceBillReport r : reports) {
                    sb.append(r.getFailMessages()).append("; ");
                }
            }
            logger.error("IsmPriceBotpBillEventPlugin 下推失败, sourceEntity={}, reason={}",
                    sourceEntityNumber, sb);
        }
    }
}
