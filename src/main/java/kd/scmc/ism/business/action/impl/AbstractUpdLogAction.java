/*
 * Extends the settle step for steps that work from the settlement logs in the request context. It
 * skips when no logs exist. It lists each log's executed bill ids as a generation sequence. It
 * folds a batch bill-operation result back into the logs and the operation result, and writes one
 * app operation log per requested bill that has a settlement log. doOperLogRecord reads the fail
 * reasons that updateResultInfo adds, so calling it after updateLogAndResult lets failed bills
 * carry their reason.
 */
package kd.scmc.ism.business.action.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.helper.AppLogInfoHelper;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.result.BatchBillOpResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.CommonLang;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.log.SettleLogBatchUpdater;

public abstract class AbstractUpdLogAction extends AbstractSettleAction {

    @Override
    protected boolean isSkipAction() {
        // Because of the short-circuit, getReqContext() is only dereferenced when the request
        // context is non-null.
        return super.isSkipAction() || CommonUtils.mapIsEmpty(getReqContext().getAllLogs());
    }

    protected List<List<Long>> getBillGenSequence() {
        return getBillGenSequence(Collections.EMPTY_SET);
    }

    /**
     * Builds one inner list per log whose map key is not in removeIds; the order follows the
     * iteration order of the log map.
     */
    protected List<List<Long>> getBillGenSequence(Set<Long> removeIds) {

        Map<Long, SettleLogHandler> allLogs = getReqContext().getAllLogs();
        List<List<Long>> genSequences = new ArrayList<>(allLogs.size());
        for (Map.Entry<Long, SettleLogHandler> entry : allLogs.entrySet()) {
            if (!removeIds.contains(entry.getKey())) {
                genSequences.add(entry.getValue().getSequence().getAllExecBillIds());
            }
        }
        return genSequences;
    }

    protected void updateLogAndResult(BatchBillOpResult positiveExecute) {
        updateLogAndResult(positiveExecute, Collections.EMPTY_SET);
    }

    /**
     * Only logs that generated all their bills, and whose sourceid is not in noReUpdateSrcIds, are
     * updated. Each log entry's settlebillid looks up its status and fail reason in the batch
     * result; a missing reason becomes an empty string.
     */
    protected void updateLogAndResult(BatchBillOpResult positiveExecute, Set<Long> noReUpdateSrcIds) {

        // 更新日志
        SettleLogBatchUpdater logsUpd = new SettleLogBatchUpdater();
        Collection<SettleLogHandler> logs = getReqContext().getAllLogs().values();
        for (SettleLogHandler log : logs) {
            Long redoBillId = log.getDataLog().getLong("sourceid");
            if (log.isSuccessGenerateAllBills() && !noReUpdateSrcIds.contains(redoBillId)) {
                for (DynamicObject logEntryInfo : log.getDataLogInfo()) {

                    long stBillId = logEntryInfo.getLong("settlebillid");
                    String billstatus = (String) positiveExecute.getBillStatusInfo().get(stBillId);
                    String failReason = (String) positiveExecute.getFailReasonInfo().get(stBillId);
                    if (failReason == null) {
                        failReason = "";
                    }
                    logsUpd.addSettleStatusInfo(redoBillId, stBillId, billstatus, failReason);

                }
                log.updateSettleBillStatus(positiveExecute);
                // createstatus must be set before updateResultInfo, because that method reads it.
                log.getDataLog().set("createstatus", logsUpd.getLogStatus(redoBillId));
                updateResultInfo(log);
            }
        }
        // All collected status info is written in one batch after the loop.
        logsUpd.updateLogInfo();
    }

    // 更新结果集
    private void updateResultInfo(SettleLogHandler settleLogHandler) {

        DynamicObject log = settleLogHandler.getDataLog();
        Long billId = log.getLong("sourceid");
        String sourceBillNo = log.getString("sourcenum");
        String status = log.getString("createstatus");
        DynamicObjectCollection logDetail = log.getDynamicObjectCollection("entryentity");

        // Any status other than "A" records a failure joining every entry's failcause with
        // trailing spaces, so causes "x" and "y" give "x y ". Status "A" with no entries records
        // that no settle bill was generated.
        if (!"A".equals(status)) {
            StringBuilder failReason = new StringBuilder();
            for (DynamicObject logInfo : logDetail) {
                failReason.append(logInfo.getString("failcause"));
                failReason.append(" ");
            }
            getReqContext().getOperResult().addFailInfo(billId, ModelLang.billGenerateFail(sourceBillNo, failReason.toString()));
        } else if (CommonUtils.collectionIsEmpty(logDetail)) {
            getReqContext().getOperResult().addFailInfo(billId, ModelLang.noSettleBillGenerate());
        }
    }

    /**
     * 日志操作记录
     * 
     * @param opName
     */
    protected void doOperLogRecord(String opName) {

        String executeOp = CommonLang.executeOp(opName);
        List<AppLogInfo> appLogs = new ArrayList<>(16);
        Map<String, Set<Long>> reqBillIds = getReqContext().getReqBillIds();
        Map<Long, String> failReasons = getReqContext().getOperResult().getFailReasons();

        /*
         * 参与操作且有结算日志的单据记录操作日志，失败的需携带失败原因；单号取结算日志中的原单据单号
         */
        for (Map.Entry<String, Set<Long>> reqBillIdsEntry : reqBillIds.entrySet()) {
            String billEntity = reqBillIdsEntry.getKey();
            Set<Long> billIds = reqBillIdsEntry.getValue();
            for (Long billId : billIds) {
                String billNo = getBillNo(billId);
                // Bills without a settlement log get no app log.
                if (billNo == null) {
                    continue;
                }
                String description = failReasons.get(billId);
                // When the bill has no recorded fail reason, the generic executed-operation text
                // is used instead.
                if (StringUtils.isEmpty(description)) {
                    description = executeOp;
                }
                appLogs.add(AppLogInfoHelper.buildAppLogInfo(opName, description, billNo, billId, billEntity));
            }
        }
        AppLogInfoHelper.batchOperLog(appLogs);
    }

    private String getBillNo(Long billId) {

        // Returns the source bill number from the bill's settlement log, or null when the bill has
        // none.
        SettleLogHandler logHandler = getReqContext().getLog(billId);
        if (logHandler != null) {
            return logHandler.getDataLog().getString("sourcenum");
        }
        return null;
    }

}
