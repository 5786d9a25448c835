/*
 * Sends the settle bills of generation logs to the remote VirtualBillHandleService when all of a
 * log's demand and supplier bills are pm_purorderbill or sm_salorder. Each log's bills are grouped
 * by type with a per-type priority, and the bills of sources found by bizFlowValidate are
 * withdrawn before the call. Result messages are keyed by source id: no need to operate, other
 * bill type, running flow, service error, success, or the no-linked-bill fallback. saveOpMsg
 * writes them in its own transaction, and the trace id is put in the operation's custom data.
 */
package kd.scmc.ism.opplugin.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.helper.BizFlowServiceHelper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.MServiceLang;

/**
 * -虚拟单据操作
 *
 */
public class VirtualBillExecuteOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * A demand or supplier entry whose settle bill type is outside this list makes its whole log
     * skipped with the other-bill-type message.
     */
    private static List<String> FORM_NUMBER = Arrays.asList("pm_purorderbill", "sm_salorder");

    /**
     * Logs with any of these createstatus values get the no-need-to-operate message and add no
     * bills.
     */
    private static List<String> SETTLE_STATUS_FAIL = Arrays.asList("D", "W", "U", "N");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("sourceid");
        e.getFieldKeys().add("sourcenum");
        e.getFieldKeys().add("settlebillid");
        e.getFieldKeys().add("settlebillno");
        e.getFieldKeys().add("relationtype");
        e.getFieldKeys().add("settlebilltype");
        e.getFieldKeys().add("createstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] data = e.getDataEntities();
        if (data == null || data.length <= 0) {
            return;
        }

        // billInfoMap gathers settle bill ids by type across all logs, settleBillId2Src maps each
        // such id back to its source id, and opMsg holds the final message for each source id.
        Map<String, Set<Long>> billInfoMap = new HashMap<>(data.length);
        Map<Long, Long> settleBillId2Src = new HashMap<>(data.length);
        Map<Long, String> opMsg = new HashMap<>(data.length);
        Map<Long, String> sourceIdAndNum = new HashMap<>(data.length);
        Map<Long, Integer> settleBillPriority = new HashMap<>(data.length);
        Set<Long> sourceIds = new HashSet<>(data.length);
        // Any operation key other than positiveop passes false to the service and to the message
        // texts.
        boolean positive = "positiveop".equals(e.getOperationKey());

        for (DynamicObject settleLog : data) {
            String sourceNum = settleLog.getString("sourcenum");
            Long sourceId = settleLog.getLong("sourceid");
            sourceIdAndNum.put(sourceId, sourceNum);
            // Every source is listed here, so a source that gets no message later still receives
            // the fallback.
            sourceIds.add(sourceId);
            if (SETTLE_STATUS_FAIL.contains(settleLog.getString("createstatus"))) {//该生单状态无需处理
                opMsg.put(sourceId, MServiceLang.noNeedOperate());
                continue;
            }

            DynamicObjectCollection cols = settleLog.getDynamicObjectCollection("entryentity");
            boolean hasOtherBill = false;
            Map<String, List<Long>> billInfo = new HashMap<>(8);
            for (DynamicObject entry : cols) {
                String relationType = entry.getString("relationtype");
                // Entries with any other relation type, or with no settle bill type, are ignored.
                if ("demand".equals(relationType) || "supplier".equals(relationType)) {
                    //需求方或供应方
                    if (entry.getDynamicObject("settlebilltype") == null) {
                        continue;
                    }
                    String entryEntity = entry.getDynamicObject("settlebilltype").getString("number");
                    if (!FORM_NUMBER.contains(entryEntity)) {//单据类型不是采购订单/销售订单
                        hasOtherBill = true;
                        opMsg.put(sourceId, MServiceLang.existOtherTypeBill(positive));
                        // The break stops the scan, and the bills collected so far for this log
                        // are dropped because hasOtherBill is set.
                        break;
                    }
                    Long settleBillId = entry.getLong("settlebillid");
                    CommonUtils.mapGetListValue(billInfo, entryEntity).add(settleBillId);
                }
            }

            if (!hasOtherBill) {
                for (Map.Entry<String, List<Long>> entry : billInfo.entrySet()) {
                    List<Long> idList = entry.getValue();
                    // Priority is the 1-based position of each id within its type for this log, in
                    // entry order: sm_salorder bills 11 then 12 get 1 and 2. The map is shared by
                    // all logs, so a repeated id keeps the later value.
                    int priority = 1;
                    for (Long id : idList) {
                        settleBillPriority.put(id, priority++);
                    }
                    CommonUtils.mapGetSetValue(billInfoMap, entry.getKey()).addAll(idList);
                    entry.getValue().forEach(settleBillId -> settleBillId2Src.put(settleBillId, sourceId));
                }
            }
        }

        // Removes the blocked sources' bills from billInfoMap in place and returns those source
        // ids; settleBillId2Src still keeps their bills.
        Set<Long> bizFlowIds = bizFlowValidate(billInfoMap, settleBillId2Src);
        if (!bizFlowIds.isEmpty()) {
            String flowMsg = MServiceLang.existRunningFlowExecution();
            bizFlowIds.forEach(id -> opMsg.put(id, flowMsg));
        }

        if (!billInfoMap.isEmpty()) {
            // These source ids are taken before the call and still include blocked sources, which
            // the check below excludes.
            Set<Long> rootIds = settleBillId2Src.values().stream().collect(Collectors.toSet());
            Map<Long, String> errorMsg = executeOp(billInfoMap, settleBillId2Src, settleBillPriority, positive);
            // The service reports the sources blocked by a flow as having no linked bill; they keep the flow message.
            errorMsg.keySet().removeAll(bizFlowIds);
            opMsg.putAll(errorMsg);
            String successMsg = MServiceLang.virtualBillOpSuccess(positive);
            rootIds.forEach(rootId -> {
                // A source gets the success message only when the service reported no error for it
                // and no running flow blocked it.
                if (!errorMsg.containsKey(rootId) && !bizFlowIds.contains(rootId)) {
                    opMsg.put(rootId, successMsg);
                }
            });
        }

        // Any source still without a message, such as a log whose entries held no demand or
        // supplier bill, gets the no-linked-bill text.
        if (opMsg.size() != sourceIds.size()) {//其余源单记为无关联单据
            String noLinkedMsg = MServiceLang.noLinkedBill(positive);
            sourceIds.forEach(sourceId -> {
                if (!opMsg.containsKey(sourceId)) {
                    opMsg.put(sourceId, noLinkedMsg);
                }
            });
        }

        //保存执行结果到表t_ism_linkbill_oplog
        saveOpMsg(opMsg, sourceIdAndNum);

        // The same trace id is stored in ftraceid of every oplog row written above, which ties
        // this result to those rows.
        getOperationResult().getCustomData().put("traceId", RequestContext.get().getTraceId());
    }

    /**
     * Returns the source ids that own a bill reported by getBizFlowExecutionByIds; the caller uses
     * them as keys for the running-flow message.
     */
    private Set<Long> bizFlowValidate(Map<String, Set<Long>> billInfoMap, Map<Long, Long> settleBillId2Src) {
        Set<Long> bizFlowIds = new HashSet<>(32);
        // bizFlowIds first holds every settle bill id still queued.
        billInfoMap.entrySet().forEach(entry -> bizFlowIds.addAll(entry.getValue()));

        Set<Long> sourceId = new HashSet<>(16);
        if (!bizFlowIds.isEmpty()) {
            Set<Long> existBizFlowBillIds = BizFlowServiceHelper.getBizFlowExecutionByIds(bizFlowIds);
            existBizFlowBillIds.forEach(bizFlowId -> sourceId.add(settleBillId2Src.get(bizFlowId)));
            // The set is then reused and refilled with every settle bill of each blocked source,
            // so one reported bill withdraws all bills of its source. For example, if source 5
            // owns bills 11 and 12 and only 11 is reported, both are removed.
            bizFlowIds.clear();

            sourceId.forEach(id -> bizFlowIds.addAll(getSettleBillId(id, settleBillId2Src)));
            removeId(billInfoMap, bizFlowIds);
        }
        // When nothing is queued, the empty set is returned without calling the helper.
        return sourceId;
    }

    /**
     * Reverse lookup that scans every entry of settleBillId2Src, once for each blocked source.
     */
    private Set<Long> getSettleBillId(Long rootId, Map<Long, Long> settleBillId2Src) {
        Set<Long> settleBillId = new HashSet<>(16);
        for (Map.Entry<Long, Long> entry : settleBillId2Src.entrySet()) {
            if (rootId.equals(entry.getValue())) {
                settleBillId.add(entry.getKey());
            }
        }
        return settleBillId;
    }

    /**
     * The iterator's remove is used while iterating, and bill types left with no ids are dropped,
     * so the service is not sent an empty set.
     */
    private void removeId(Map<String, Set<Long>> billInfoMap, Set<Long> id) {
        Iterator<Map.Entry<String, Set<Long>>> iterator = billInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> entry = iterator.next();
            Set<Long> value = entry.getValue();

            value.removeAll(id);
            if (value.isEmpty()) {
                iterator.remove();
            }
        }
    }

    private Map<Long, String> executeOp(Map<String, Set<Long>> billInfoMap, Map<Long, Long> settleBillId2Src,
                                        Map<Long, Integer> settleBillPriority, boolean positive) {
        // The tracing span wraps the remote call and is closed by try-with-resources.
        try (TraceSpan trace = Tracer.create("kd.scmc.ism.opplugin.config.VirtualBillExecuteOpPlugin：", "executeOp()")) {
            return (Map<Long, String>) DispatchServiceHelper.invokeBizService("scmc", "ism", "VirtualBillHandleService", "virtualBillExecuteOp",
                    new Object[]{billInfoMap, settleBillId2Src, settleBillPriority, positive});
        } catch (Exception e) {
            // Any failure, including a reply that is not a map, aborts the operation before
            // saveOpMsg, so no oplog rows are written for it.
            throw new KDBizException("ISM-VirtualBillHandleService-virtualBillExecuteOp invoke error："
                    + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private void saveOpMsg(Map<Long, String> msg, Map<Long, String> id2Num) {
        RequestContext ctx = RequestContext.get();
        Long userId = ctx.getCurrUserId();
        String traceId = ctx.getTraceId();
        Date time = new Date();

        List<Object[]> params = new ArrayList<>(msg.size());
        // One id is generated for each message up front, and index walks through them in the map's
        // iteration order.
        long[] ids = DB.genLongIds("t_ism_linkbill_oplog", msg.size());
        String sql = "insert into t_ism_linkbill_oplog (fid, foperatorid, fcreatedate, ftraceid, fbillid, fbillno, fmsg, fmsg_tag) values(?,?,?,?,?,?,?,?)";
        int index = 0;
        for (Map.Entry<Long, String> entry : msg.entrySet()) {
            Long key = entry.getKey();
            String info = entry.getValue();
            // fmsg keeps at most the first 250 characters and fmsg_tag keeps the full text, so a
            // 300-character message is cut to 250 in fmsg.
            params.add(new Object[]{ids[index++], userId, time, traceId, key, id2Num.get(key),
                    (info.length() >= 250 ? info.substring(0, 250) : info), info});
        }
        // The insert commits in a new transaction of its own on the scm route, apart from the
        // operation's transaction.
        try (TXHandle tx = TX.requiresNew("virtualBill_OpMsg")) {
            DB.executeBatch(new DBRoute("scm"), sql, params);
        }
    }
}
