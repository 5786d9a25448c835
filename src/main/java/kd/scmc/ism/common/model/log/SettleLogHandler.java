/*
 * Builds one settlement log record ("ism_settlelog") with one entry row per relation outcome, and
 * alongside it a BillExecSequence of the generated bills grouped by relation key. A handler comes
 * either from build, which stamps the source bill and dates on a new header, or from load, which
 * wraps a saved log and rebuilds the sequence from it. During settlement, logNoGenInfo and logInfo
 * append rows through addLogEntry, and updateSettleBillStatus later overwrites row statuses from a
 * batch result. preSaveLog must run last: it fills path text, the counts and the final create
 * status on the object the caller then saves. Header and rows are all reached through getDataLog,
 * which creates the header on first use.
 */
package kd.scmc.ism.common.model.log;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.args.GenerateBillArgs;
import kd.scmc.ism.common.model.args.GenerateResult;
import kd.scmc.ism.common.model.entity.BillExecSequence;
import kd.scmc.ism.common.model.entity.BillExecuteInfo;
import kd.scmc.ism.common.model.mapper.DynamicObjectCacheMapper;
import kd.scmc.ism.common.result.BatchBillOpResult;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.SettleLogUtils;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.relation.AbstractRelationModel;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * 组织间结算-生成日志处理器
 *      用于记录组织间结算过程中产生的信息日志
 */
public class SettleLogHandler {

    private static final Log logger = LogFactory.getLog(SettleLogHandler.class);

    /**
     * Generated bills per relation group key, filled by load and by successful logInfo calls;
     * callers read it through getSequence.
     */
    private BillExecSequence sequence = new BillExecSequence();

    /**
     * Log header; stays null until getDataLog creates a new one, unless load sets it to an
     * existing record.
     */
    private DynamicObject logInfo = null;

    /**
     * Starts a fresh log for a source settlement bill; getDataLog inside initLog creates the
     * header and its id.
     */
    public static SettleLogHandler build(SettleBillModel bill) {
        SettleLogHandler logHandler = new SettleLogHandler();
        logHandler.initLog(bill);
        return logHandler;
    }

    /**
     * Rebuilds a handler around a saved log so that its sequence again lists the bills the log
     * recorded, keyed by each row's group key.
     */
    public static SettleLogHandler load(DynamicObject settleLogObj) {
        SettleLogHandler logHandler = new SettleLogHandler();

        BillExecSequence sequence = logHandler.getSequence();
        sequence.setBizTraceNo(settleLogObj.getString("biztraceno"));

        DynamicObjectCollection logEntries = settleLogObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject logEntry : logEntries) {

            String groupKey = logEntry.getString("groupkey");
            Long billId = logEntry.getLong("settlebillid"); // id

            // 单据没有生成时，不考虑在sequence 之内
            if (CommonUtils.idIsNull(billId)) {
                continue;
            }

            // Reached only for rows with a bill id, and reads the number of the row's bill type
            // reference.
            String entityType = logEntry.getDynamicObject("settlebilltype").getString("number");
            String billNo = logEntry.getString("settlebillno");
            BillExecuteInfo billExecuteInfo =
                new BillExecuteInfo(entityType, billId, logEntry.getDynamicObject("bizflow"));
            billExecuteInfo.setBillNo(billNo);
            sequence.addExecInfo(groupKey, billExecuteInfo);
        }

        // Set after the loop so that later getDataLog calls return this saved record instead of
        // creating a new one.
        logHandler.logInfo = settleLogObj;

        return logHandler;
    }

    /**
     * Private, so instances come only from build or load.
     */
    private SettleLogHandler() {
    }

    private void initLog(SettleBillModel bill) {
        DynamicObject dataLog = getDataLog();
        dataLog.set("sourceid", bill.getId());
        dataLog.set("sourcenum", bill.getObj().get("billno"));
        dataLog.set("sourcetype", bill.getBillEntityType());

        // Both dates use one Date instance, so they are equal when the log is created.
        Date curDate = new Date();
        dataLog.set("createdate", curDate);
        dataLog.set("editdate", curDate);
    }

    /**
     * 当判断不需要生成单据时，记录对应的日志
     *
     * @param relModels
     *            关系模型
     * @param createStatus
     *            日志的生成状态
     */
    public void logNoGenInfo(Collection<AbstractRelationModel> relModels, String createStatus) {
        // The header status is the caller's value, and every relation entry then gets a row marked
        // as not created.
        getDataLog().set("createstatus", createStatus);

        Map<String, Object> map;
        for (AbstractRelationModel relModel : relModels) {

            for (RelationEntryModel entryModel : relModel.getRelationEntries()) {
                map = new HashMap<String, Object>(64);
                map.put("settledate", new Date());
                map.put("esupsettleorg", entryModel.getSupplierId());
                map.put("edemandorg", entryModel.getDemandId());

                map.put("supsettleorg", relModel.getSupplierId());
                map.put("oppositeorg", relModel.getDemandId());
                map.put("settlerelation", relModel.getRelationObj().getPkValue());
                map.put("groupkey", relModel.getKey());
                // These rows have no bill, so preSaveLog counts them as not created and
                // isSuccessGenerateAllBills returns false.
                map.put("iscreat", Boolean.FALSE);
                map.put("billstatus", "0");

                map.put("relationtype", "other");

                addLogEntry(map);
            }

        }
    }

    /**
     * 增加日志信息
     *
     * @param relModel
     *            适用的关系模型
     * @param genArgs
     *            生成单据时的参数（可用于获取路径，规则的设置等等）
     * @param result
     *            结算生成后的返回值
     */
    public void logInfo(AbstractRelationModel relModel, GenerateBillArgs genArgs, GenerateResult result) {

        // A null relation or result adds no row; genArgs is not checked and must be non-null.
        if (relModel == null || result == null) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>(64);

        map.put("settledate", new Date());
        // Overwritten on success by the generated bill's entity type.
        map.put("settlebilltype", result.getBillType());

        map.put("botpid", result.getBotpid());
        map.put("bizflow", result.getBizFlow());

        map.put("supsettleorg", relModel.getSupplierId());
        map.put("oppositeorg", relModel.getDemandId());
        map.put("settlerelation", relModel.getRelationObj().getPkValue());
        map.put("groupkey", relModel.getKey());

        // Without an entry-level path, esupsettleorg and edemandorg stay unset, and preSaveLog
        // then writes no path text for this row.
        DynamicObject entrySettlerelation = genArgs.getEntrySettlerelation();
        if (entrySettlerelation != null) {
            map.put("settlepath", entrySettlerelation.getPkValue());
            // For a dynamic path the row takes the orgs of the relation itself; otherwise it takes
            // the supplier and demand stored on the path row.
            if (relModel.getRelationObj().getBoolean("isdynapath")) {
                map.put("esupsettleorg", relModel.getSupplierId());
                map.put("edemandorg", relModel.getDemandId());
            } else {
            DynamicObject supplier = entrySettlerelation.getDynamicObject("supplier");
            DynamicObject demand = entrySettlerelation.getDynamicObject("demand");
            map.put("esupsettleorg", DynamicObjectUtil.getPkValue(supplier));
            map.put("edemandorg", DynamicObjectUtil.getPkValue(demand));
        }
        }

        map.put("relationtype", genArgs.getGenType());

        // 情形1: 取得单据时
        if (result.isSuccess()) {
            SettleBillModel genbillModel = result.getBill();
            map.put("iscreat", Boolean.TRUE);
            map.put("billstatus", "1");
            map.put("settlebillid", genbillModel.getId());
            map.put("settlebilltype", genbillModel.getBillEntityType());
            map.put("groupnumber", genbillModel.getValue("groupnumber"));

            // 单据的编号
            DynamicObject bill = genbillModel.getObj();
            map.put("settlebillno", bill.get("billno"));

            BillExecuteInfo info = new BillExecuteInfo(genbillModel, result.getBizFlow());
            // Only successful results enter the sequence, under the same group key the row
            // carries.
            sequence.addExecInfo(relModel.getKey(), info);
            info.setBillNo(bill.getString("billno"));
        } else {
            // A failed result still gets a row, carrying the failure reason so that it shows in
            // the log.
            map.put("iscreat", Boolean.FALSE);
            map.put("billstatus", "0");
            map.put("failcause", result.getFailReason());
        }

        addLogEntry(map);
    }

    /**
     * A null map adds nothing; otherwise each map key becomes a field name on a new row, so the
     * keys must match entry properties.
     */
    private void addLogEntry(Map<String, Object> logEntry) {
        if (logEntry == null) {
            return;
        }
        logger.info("组织间结算-日志记录单据生成信息：" + logEntry);
        DynamicObjectCollection logInfoEntry = getDataLogInfo();
        DynamicObject settleLogInfo = logInfoEntry.addNew();
        // Read after addNew, so the size already counts this row: the first row gets seq 1, the
        // second 2.
        settleLogInfo.set("seq", logInfoEntry.size());
        for (Map.Entry<String, Object> entry : logEntry.entrySet()) {
            settleLogInfo.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 记录生成的单据，批量提交后的状态信息
     *
     * @param positiveExecute
     */
    public void updateSettleBillStatus(BatchBillOpResult positiveExecute) {
        // Every row's billstatus is rewritten from the batch result, looked up by the row's bill
        // id and translated to a log status.
        Map<Long, String> statusInfo = positiveExecute.getBillStatusInfo();

        for (DynamicObject logEntry : getDataLogInfo()) {
            long settleBillId = logEntry.getLong("settlebillid");
            logEntry.set("billstatus", SettleLogUtils.tansferToLogStatus(statusInfo.get(settleBillId)));
            String failReason = (String) positiveExecute.getFailReasonInfo().get(settleBillId);
            if (StringUtils.isNotEmpty(failReason)) {
                logEntry.set("failcause", SettleLogUtils.entryErroMsgCutDown(failReason));
                // Any row with a failure reason sets the header to "B", but preSaveLog later
                // replaces "B" with "W" or "C".
                getDataLog().set("createstatus", "B");
            }
        }
    }

    /**
     * Returns the header ready for saving, with its rows carrying path text and with counts and
     * create status set.
     */
    public DynamicObject preSaveLog(ISMServiceContext serviceContext) {
        DynamicObject dataLog = getDataLog();

        int actualCount = 0;
        boolean isAllCreate = true;
        for (DynamicObject singledata : getDataLogInfo()) {

            Object supOrg = singledata.get("esupsettleorg");
            Object demOrg = singledata.get("edemandorg");
            // The instanceof checks also rule out null, so path text is written only when both
            // orgs are Long ids.
            if (supOrg != null && demOrg != null && supOrg instanceof Long && demOrg instanceof Long) {
                DynamicObjectCacheMapper service = serviceContext.getService(DynamicObjectCacheMapper.class);
                DynamicObject supplier = service.get("bos_org", supOrg);
                DynamicObject demand = service.get("bos_org", demOrg);

                // An org that the cache does not find shows as the word "null" on its side of the
                // arrow.
                String path = (supplier != null ? supplier.getString("name") : null) + " -> "
                    + (demand != null ? demand.getString("name") : null);
                singledata.set("settlepathtext", path);
            }

            Boolean isCreate = singledata.getBoolean("iscreat");
            if (isCreate) {
                actualCount++;
            } else {
                isAllCreate = false;
            }
        }

        // All rows created and at least one row gives "W". Otherwise the status becomes "C",
        // unless it is already "U" (match failure) or "N". Example: three rows with two created
        // give shouldcount 3, actualcount 2 and status "C". No rows at all also gives "C".
        String createStatus = dataLog.getString("createstatus");
        if (isAllCreate && actualCount > 0) {
            dataLog.set("createstatus", "W");
        } else if(!"U".equals(createStatus) && !"N".equals(createStatus)) {
            dataLog.set("createstatus", "C");
        }
        dataLog.set("shouldcount", getDataLogInfo().size());
        dataLog.set("actualcount", actualCount);

        return dataLog;
    }

    /**
     * 设置匹配失败的日志
     *
     * @param reason
     */
    public void setMatchFail(String reason) {
        // preSaveLog keeps "U" unless every row was created.
        getDataLog().set("createstatus", "U");// 表头赋值
        getDataLog().set("billfailcause", SettleLogUtils.headErroMsgCutDown(reason));
    }

    /**
     * 设置结算时的表头失败原因
     *
     * @param reason
     */
    public void setSettleReason(String reason) {
        // Sets only the header reason and leaves createstatus as it is.
        getDataLog().set("billfailcause", SettleLogUtils.headErroMsgCutDown(reason));
    }

    /**
     * 生成记录不为空且记录中的单据都已生成时返回 true
     */
    public boolean isSuccessGenerateAllBills() {
        // An empty row list means nothing was generated and returns false. The first row not
        // created ends the scan with false.
        if (getDataLogInfo() == null || getDataLogInfo().size() == 0) {
            return false;
        }
        Boolean isAllCreate = true;
        for (DynamicObject singleDataLogInfo : getDataLogInfo()) {
            Boolean isCreate = singleDataLogInfo.getBoolean("iscreat");
            if (!isCreate) {
                isAllCreate = false;
                break;
            }
        }
        return isAllCreate;
    }

    public BillExecSequence getSequence() {
        return sequence;
    }

    /**
     * Lazily creates the header with a generated id, so repeated calls return the same object and
     * the same id.
     */
    public DynamicObject getDataLog() {
        if (logInfo == null) {
            this.logInfo = BusinessDataServiceHelper.newDynamicObject("ism_settlelog");
            this.logInfo.set("id", DB.genLongId("ism_settlelog"));
        }
        return logInfo;
    }

    public DynamicObjectCollection getDataLogInfo() {
        return getDataLog().getDynamicObjectCollection("entryentity");
    }

    /**
     * Keeps the trace number on the header and on the sequence the same.
     */
    public void setBizTraceNo(String biztraceno) {
        getDataLog().set("biztraceno", biztraceno);
        sequence.setBizTraceNo(biztraceno);
    }

}
