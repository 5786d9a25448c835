/*
 * Scheduled cleanup that purges aged integration-settlement records in one run. Rows older than a
 * day are removed from two log tables through direct SQL on the database route of
 * ism_settle_fail_log. Price results, their details and task logs are then trimmed through
 * batchDeleteWithGuard, using cutoffs of six, one and three months. Each batched purge stops at
 * its own limits, so a large backlog may take several runs to clear.
 */
package kd.scmc.ism.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ClearSettleUnsettleFailLog extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ClearSettleUnsettleFailLog.class);

    /** 每批删除数量 */
    private static final int BATCH_DELETE_SIZE = 100000;

    /** 最大循环次数上限 */
    private static final int MAX_LOOP_COUNT = 100;

    /** 单次执行最大耗时（毫秒），超过则主动结束 */
    private static final long TIMEOUT_MS = 240000L;

    public void execute(RequestContext context, Map<String, Object> map) throws KDException {

        // The second SQL delete also runs on this route, so t_ism_linkbill_oplog is reached
        // through the settle-fail-log entity's database.
        DBRoute route = new DBRoute(EntityMetadataCache.getDataEntityType("ism_settle_fail_log").getDBRouteKey());
        String sql = "delete from t_ism_settle_fail_log where fcreatedate < ?";

        // 删除1天前的数据
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        Object[] param = {c.getTime()};
        DB.execute(route, sql, param);

        // 删除1天前的业务链接任务执行操作日志
        String sqlOpLog = "delete from t_ism_linkbill_oplog where fcreatedate < ?";
        DB.execute(route, sqlOpLog, param);

        // 删除6个月前的单价计算结果
        Calendar cTmp = Calendar.getInstance();
        cTmp.setTime(new Date());
        cTmp.add(Calendar.MONTH, -6);

        batchDeleteWithGuard("ism_settleprice",
                new QFilter("createdate", "<", cTmp.getTime()));

        batchDeleteWithGuard("ism_settlepricedetail",
                new QFilter("createdate", "<", cTmp.getTime()));

        // 删除已完成状态超过1个月的任务日志
        Calendar cLog = Calendar.getInstance();
        cLog.setTime(new Date());
        cLog.add(Calendar.MONTH, -1);

        // Passes both the age filter and the completed-status filter; rows in other statuses stay
        // until the three-month pass below.
        batchDeleteWithGuard("ism_tasklog",
                new QFilter("createdate", "<", cLog.getTime()),
                new QFilter("taskstatus", "=", "C"));

        // 删除3个月前的任务日志（不论状态）
        Calendar cThreeMonth = Calendar.getInstance();
        cThreeMonth.setTime(new Date());
        cThreeMonth.add(Calendar.MONTH, -3);

        batchDeleteWithGuard("ism_tasklog",
                new QFilter("createdate", "<", cThreeMonth.getTime()));
    }

    /**
     * 分批删除数据，带最大循环次数和超时保护
     *
     * @param entityName 实体名
     * @param filters    过滤条件
     */
    private void batchDeleteWithGuard(String entityName, QFilter... filters) {
        long startTime = System.currentTimeMillis();
        int loopCount = 0;
        while (true) {
            // For example, 250,000 matching rows give batches of 100000, 100000 and 50000, and the
            // third batch ends the loop. Exactly 200,000 rows cost one more call that returns 0.
            int deleted = DeleteServiceHelper.delete(entityName, filters, BATCH_DELETE_SIZE);
            loopCount++;
            logger.info("清理[{}]第{}批，删除{}条", entityName, loopCount, deleted);
            if (deleted < BATCH_DELETE_SIZE) {
                break;
            }
            if (loopCount >= MAX_LOOP_COUNT) {
                logger.info("清理[{}]达到最大循环次数{}，跳过剩余数据", entityName, MAX_LOOP_COUNT);
                break;
            }
            if (System.currentTimeMillis() - startTime > TIMEOUT_MS) {
                logger.info("清理[{}]超过超时时间{}ms，跳过剩余数据", entityName, TIMEOUT_MS);
                break;
            }
        }
        logger.info("清理[{}]完成，累计循环{}次，耗时{}ms", entityName, loopCount,
                System.currentTimeMillis() - startTime);
    }
}
