/*
 * Reverses settlement, either for source bills or for settlement log ids. Both paths run one fixed
 * chain of unsettle operations over a single UnSettleOperSplitter, then clean up internal trade
 * price tables. The bill path first locks the ids under "SETTLE", works only on the ids it locked,
 * reports lock failures and releases the lock in finally. The log path takes no lock. The cleanup
 * step reads the splitter's log handlers and failed ids, and may call the after-delete plugin hook
 * before deleting price tables.
 */
package kd.scmc.ism.common.model.settlebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.ism.business.helper.SettlePriceTableHelper;
import kd.scmc.ism.common.model.assist.ext.ISMPluginManager;
import kd.scmc.ism.common.model.log.SettleLogHandler;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.model.core.BizLocker;
import kd.scmc.ism.model.core.impl.SettleOperFailInfoHandle;
import kd.scmc.ism.model.core.unsettle.IUnSettleOper;
import kd.scmc.ism.model.core.unsettle.UnSettleOperSplitter;
import kd.scmc.ism.model.core.unsettle.impl.DeleteRecordOper;
import kd.scmc.ism.model.core.unsettle.impl.UnSettleOperExecute;
import kd.sdk.scmc.ism.args.AfterSettleBillDeleteArgs;

public class SettleBillDeleter {
    /**
     * doUnSettle runs these in insertion order against the same splitter, so each step sees
     * whatever the earlier steps left in it.
     */
    private List<IUnSettleOper> unSettleOpers = new ArrayList<>(16);
    protected static final Log logger = LogFactory.getLog(SettleBillDeleter.class);
    private ISMPluginManager pluginManager;

    public SettleBillDeleter() {
        // 反结算单据
        unSettleOpers.add(new UnSettleOperExecute());
        // 处理失败信息
        unSettleOpers.add(new SettleOperFailInfoHandle());
        // 删除结算记录
        unSettleOpers.add(new DeleteRecordOper());
    }

    /**
     * 根据单据反结算处理
     *
     * @param sourceBillIds 源单ID
     */
    public SettleOperResult executeDeleteBySourceBills(List<Long> sourceBillIds) {
        SettleOperResult result = new SettleOperResult();
        // Ids that cannot be locked are left out of getLockedIds and are reported through
        // getLockFailedInfos instead.
        BizLocker locker = BizLocker.create(sourceBillIds, "SETTLE");
        try {
            Set<Long> lockedIds = locker.getLockedIds();
            logger.info(String.format("组织间结算执行反结算：【%s】", sourceBillIds));
            // Only the ids locked here are parsed, so bills held elsewhere are not unsettled.
            UnSettleOperSplitter spo = UnSettleOperSplitter.doParseByBillIds(lockedIds);
            result.combine(doUnSettle(spo));
            // Lock failures are appended after the unsettle results, one fail entry per id that
            // was not locked.
            for (Map.Entry<Long, ErrorCode> lockFailInfo : locker.getLockFailedInfos().entrySet()) {
                result.addFailInfo(lockFailInfo.getKey(), lockFailInfo.getValue());
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged, and the finally block still releases the lock.
            throw e;
        } finally {
            locker.close();
        }
        return result;
    }

    /**
     * 根据日志ID反结算处理
     *
     */
    public SettleOperResult executeDeleteByLogs(List<Long> logIds) {
        // No lock is taken on this path.
        UnSettleOperSplitter spo = UnSettleOperSplitter.doParseByLogIds(logIds);
        return doUnSettle(spo);
    }

    private SettleOperResult doUnSettle(UnSettleOperSplitter spo) {
        SettleOperResult result = new SettleOperResult();
        for (IUnSettleOper oper : unSettleOpers) {
            // Each operation gets its own trace span named after its class, and try-with-resources
            // closes the span even when the operation throws. A throw stops the later operations
            // and also skips the price-table step.
            try (TraceSpan trace = Tracer.create("SettleBillDeleter-" + oper.getClass().getName(), "doSettleOper()")) {
                result.combine(oper.doSettleOper(spo));
            }
        }
        // Runs only after all operations have finished, so the log query below sees their effects.
        executeAfterSettleBillDelete(spo);//执行结算单删除后插件

        return result;
    }

    /**
     * 反结算完成后删除内部交易价格表
     *
     * @param spo 反结算对象
     */
    private void executeAfterSettleBillDelete(UnSettleOperSplitter spo) {
        Map<Long, SettleLogHandler> logHandlers = spo.getLogHandlers();
        // The log-handler keys are matched against sourceid, and only rows with createstatus "D"
        // are read.
        DynamicObjectCollection deleteResults = QueryServiceHelper.query("ism_settlelog", "sourceid,sourcetype", new QFilter("sourceid", "in", logHandlers.keySet())
                .and("createstatus", "=", "D")
                .toArray());

        // With no matching rows, price tables are deleted for the splitter's failed ids instead,
        // and the plugin hook is not called.
        if (deleteResults.isEmpty()) {
            logger.info("没有结算记录，需要删除内部交易价格表的单据id：" + spo.getFailIdAndReason().keySet());
            // 没有查询到删除日志，直接根据源单ID删除内部交易价格
            SettlePriceTableHelper.deletePriceTablesBySourceIds(spo.getFailIdAndReason().keySet());
            return;
        }

        // 需要删除内部交易价格表的源单ID
        Set<Long> infos = new HashSet<>(deleteResults.size());
        for (DynamicObject deleteResult : deleteResults) {
            long sourceid = deleteResult.getLong("sourceid");
            infos.add(sourceid);
        }

        //获取插件子类
        pluginManager = getPluginManager();
        // The hook runs only when plugins are on, but the price-table deletion below happens
        // either way.
        if (pluginManager.isOnPlugin()) {//开启插件才执行
            AfterSettleBillDeleteArgs args = new AfterSettleBillDeleteArgs();
            args.setSrcBillIds(new ArrayList<>(infos));//设置源单id
            pluginManager.afterSettleBillDelete(args);
        }

        //根据源单id删除内部交易价格表
        SettlePriceTableHelper.deletePriceTablesBySourceIds(infos);
    }

    /**
     * The manager is created lazily on first use and then reused through the field.
     */
    private ISMPluginManager getPluginManager() {
        if (null == pluginManager)
            pluginManager = ISMPluginManager.create();

        return pluginManager;
    }
}
