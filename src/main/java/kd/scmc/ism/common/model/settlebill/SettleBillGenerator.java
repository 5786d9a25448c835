/*
 * Settles a batch of bills of one bill type. It locks their ids under "SETTLE", optionally in
 * strict mode, and parses the locked ids into a SettleOperSplitter. It then runs the execute, redo
 * and fail-info operations on that splitter in that order, merging each result. Lock failures are
 * added in finally, just before the lock is released.
 */
package kd.scmc.ism.common.model.settlebill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.model.core.BizLocker;
import kd.scmc.ism.model.core.impl.SettleOperFailInfoHandle;
import kd.scmc.ism.model.core.settle.ISettleOper;
import kd.scmc.ism.model.core.settle.SettleOperSplitter;
import kd.scmc.ism.model.core.settle.impl.SettleOperExecute;
import kd.scmc.ism.model.core.settle.impl.SettleOperRedo;

public class SettleBillGenerator {

    /**
     * Passed to BizLocker.create and false unless set by the second constructor.
     */
    private boolean strictLock = false;

    /**
     * The logger is registered under SettleBillDeleter's class, so these lines appear under that
     * name.
     */
    protected static final Log logger = LogFactory.getLog(SettleBillDeleter.class);
    private List<ISettleOper> settleOpers = new ArrayList<>(16);

    public SettleBillGenerator() {
        // 结算执行
        settleOpers.add(new SettleOperExecute());
        //失败重做处理
        settleOpers.add(new SettleOperRedo());
        // 处理失败信息
        settleOpers.add(new SettleOperFailInfoHandle());
    }

    /**
     * this() must run first so the operation list is filled before the flag is set.
     */
    public SettleBillGenerator(boolean strictLock) {
        this();
        this.strictLock = strictLock;
    }

    /**
     * 创建结算单/还原结算数据
     */
    public SettleOperResult generate(String billtype, Collection<Long> billIds) {
        SettleOperResult result = new SettleOperResult();
        BizLocker locker = BizLocker.create(billIds, "SETTLE", strictLock);
        try {
            Set<Long> lockedIds = locker.getLockedIds();
            logger.info(String.format("组织间结算执行结算：【%s:%s】", billtype, billIds));
            // When nothing was locked, parsing and all operations are skipped, and the result
            // holds only the lock failures.
            if (!lockedIds.isEmpty()) {
                SettleOperSplitter spo = SettleOperSplitter.doParse(lockedIds, billtype);
                for (ISettleOper oper : settleOpers) {
                    try (TraceSpan trace = Tracer.create("SettleBillGenerator-" + oper.getClass().getName(), "doSettleOper()")) {
                        result.combine(oper.doSettleOper(spo));
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on every path, but when an exception propagates the result is not returned.
            for (Map.Entry<Long, ErrorCode> lockFailInfo : locker.getLockFailedInfos().entrySet()) {
                result.addFailInfo(lockFailInfo.getKey(), lockFailInfo.getValue());
            }
            locker.close();
        }
        return result;
    }
}
