/*
 * Creates, updates and loads ism_tasklog records that track settlement tasks. The six-argument
 * createTaskLog builds an unsaved record in pending status. The deprecated three-argument overload
 * generates an id, builds the record with it, saves it and returns the id. updateTaskLog later
 * loads a record by id and writes status and execution info; getTaskLog only loads. Parameters,
 * lock bills and execution info are each stored twice: a truncated copy for display and the full
 * text in the matching _tag field.
 */
package kd.scmc.ism.business.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ism.lang.FormLang;

/**
 * 清算任务日志辅助类
 *
 *
 */
public class SettleTaskLogHelper {

    private static final Log logger = LogFactory.getLog(SettleTaskLogHelper.class);

    /**
     * 清算任务日志实体名称
     */
    public static final String ENTITY_NAME = "ism_tasklog";

    /**
     * 主键ID
     */
    public static final String F_ID = "id";

    /**
     * 任务批次id
     */
    public static final String F_BATCH_ID = "batchid";

    /**
     * 任务日志id
     */
    public static final String F_TASK_ID = "taskid";

    /**
     * 任务信息描述
     */
    public static final String F_TASK_INFO = "taskinfo";

    /**
     * 任务状态
     */
    public static final String F_TASK_STATUS = "taskstatus";

    /**
     * 创建人
     */
    public static final String F_CREATER = "creater";

    /**
     * 创建日期
     */
    public static final String F_CREATE_DATE = "createdate";

    /**
     * 任务类型
     */
    public static final String F_TASK_TYPE = "tasktype";

    /**
     * 任务执行信息（截断显示）
     */
    public static final String F_TASK_EXECUTE_INFO = "taskexecuteinfo";

    /**
     * 任务执行信息（完整内容）
     */
    public static final String F_TASK_EXECUTE_INFO_TAG = "taskexecuteinfo_tag";

    /**
     * 任务参数（截断显示）
     */
    public static final String F_TASK_PARAM = "taskparam";

    /**
     * 任务参数（完整内容）
     */
    public static final String F_TASK_PARAM_TAG = "taskparam_tag";

    /**
     * 锁定单据ID列表（截断显示）
     */
    public static final String F_LOCK_BILLS = "lockbills";

    /**
     * 锁定单据ID列表（完整内容）
     */
    public static final String F_LOCK_BILLS_TAG = "lockbills_tag";

    /**
     * 状态常量
     */

    /**
     * 待执行
     */
    public static final String STATUS_PENDING = "A";

    /**
     * 已完成
     */
    public static final String STATUS_COMPLETED = "C";

    /**
     * 部分成功
     */
    public static final String STATUS_PARTIAL = "P";

    /**
     * 执行失败
     */
    public static final String STATUS_FAILED = "F";

    /**
     * 任务类型常量
     */

    /**
     * 组织间清算(开单前)
     */
    public static final String TYPE_ORG_SETTLE = "0";
    /**
     * 结算利润清算
     */
    public static final String TYPE_PROFIT_SETTLE = "1";

    /**
     * 组织间清算(开单|结算)
     */
    public static final String TYPE_ORG_SETTLE_ACTUAL = "2";

    /**
     * Private constructor: every member is static.
     */
    private SettleTaskLogHelper() {
    }

    /**
     * 创建任务日志
     * 
     * @param batchId 任务批次id
     * @param taskLogId 任务日志id
     * @param taskType 任务类型
     * @param taskInfo 任务信息描述
     * @param taskParamJson 任务参数JSON
     * @param lockBillsJson 锁定单据ID列表JSON
     * @return 任务日志DynamicObject
     */
    public static DynamicObject createTaskLog(Long batchId, Long taskLogId, String taskType, String taskInfo,
        String taskParamJson, String lockBillsJson) {

        // The record is only built here; the caller has to save it, as the three-argument overload
        // does.
        DynamicObject taskLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        // The creator is the user of the current request, so a request context must exist.
        long userId = RequestContext.get().getCurrUserId();

        // 设置主键ID（等于任务日志id）
        taskLog.set(F_ID, taskLogId);
        // 设置任务批次id
        taskLog.set(F_BATCH_ID, batchId);
        // 设置任务日志id
        taskLog.set(F_TASK_ID, taskLogId);
        // 设置任务信息
        taskLog.set(F_TASK_INFO, taskInfo);
        // 设置初始状态为待执行
        taskLog.set(F_TASK_STATUS, STATUS_PENDING);
        // 设置任务类型
        taskLog.set(F_TASK_TYPE, taskType);
        // 设置创建人
        taskLog.set(F_CREATER, userId);
        // 设置创建日期
        taskLog.set(F_CREATE_DATE, new Date());
        // 设置任务参数（截断显示）
        taskLog.set(F_TASK_PARAM, truncate(taskParamJson, 255));
        // 设置任务参数（完整内容）
        taskLog.set(F_TASK_PARAM_TAG, taskParamJson);
        // 设置锁定单据ID列表（截断显示，限制为30字符）
        taskLog.set(F_LOCK_BILLS, truncate(lockBillsJson, 30));
        // 设置锁定单据ID列表（完整内容）
        taskLog.set(F_LOCK_BILLS_TAG, lockBillsJson);

        return taskLog;
    }

    /**
     * 创建任务日志并保存（返回生成的任务日志id）
     * 
     * @param taskType 任务类型
     * @param taskInfo 任务信息描述
     * @param taskParamJson 任务参数JSON
     * @return 任务日志id
     */
    @Deprecated
    public static long createTaskLog(String taskType, String taskInfo, String taskParamJson) {
        // The generated id serves as primary key, task id and batch id alike; lock bills are
        // passed as null, so both lock fields stay null.
        long taskLogId = DB.genLongId(ENTITY_NAME);
        DynamicObject taskLog = createTaskLog(taskLogId, taskLogId, taskType, taskInfo, taskParamJson, null);
        SaveServiceHelper.save(new DynamicObject[] {taskLog});
        logger.info("创建任务日志成功, taskLogId={}, taskType={}, taskParamJson={}", taskLogId, taskType, taskParamJson);
        return taskLogId;
    }

    /**
     * 更新任务日志状态
     * 
     * @param taskLogId 任务日志ID
     * @param status 新状态
     * @param executeInfo 任务执行信息（截断用）
     * @param executeInfoTag 任务执行信息（完整内容）
     */
    public static void updateTaskLog(long taskLogId, String status, String executeInfo, String executeInfoTag) {
        // A missing record is only logged and the method returns without error, so the caller
        // cannot tell that nothing was updated.
        DynamicObject taskLog = BusinessDataServiceHelper.loadSingle(taskLogId, ENTITY_NAME);
        if (taskLog == null) {
            logger.info("任务日志不存在, taskLogId={}", taskLogId);
            return;
        }

        taskLog.set(F_TASK_STATUS, status);
        // 设置任务执行信息（截断显示）
        taskLog.set(F_TASK_EXECUTE_INFO, truncate(executeInfo, 255));
        // 设置任务执行信息（完整内容）
        taskLog.set(F_TASK_EXECUTE_INFO_TAG, executeInfoTag);
        SaveServiceHelper.save(new DynamicObject[] {taskLog});
        logger.info("更新任务日志状态, taskLogId={}, status={}，executeInfo={}", taskLogId, status, executeInfo);
    }

    /**
     * 根据ID获取任务日志
     * 
     * @param taskLogId 任务日志ID
     * @return 任务日志DynamicObject
     */
    public static DynamicObject getTaskLog(long taskLogId) {
        return BusinessDataServiceHelper.loadSingle(taskLogId, ENTITY_NAME);
    }

    /**
     * 生成任务信息描述
     * 
     * @param supBillNos 供应单号集合
     * @param demBillNos 需求单号集合
     * @return 任务信息描述
     */
    public static String buildTaskInfo(Set<String> supBillNos, Set<String> demBillNos) {
        // The "first" number is whichever element the set's iterator yields first; an empty set
        // gives "" with a count of 0. For {"S1","S2"}, one of them is passed with count 2.
        String supFirst = supBillNos.isEmpty() ? "" : supBillNos.iterator().next();
        String demFirst = demBillNos.isEmpty() ? "" : demBillNos.iterator().next();
        return FormLang.taskInfoDesc(supFirst, supBillNos.size(), demFirst, demBillNos.size());
    }

    /**
     * 截断字符串
     * 
     * @param str 原字符串
     * @param maxLen 最大长度
     * @return 截断后的字符串
     */
    private static String truncate(String str, int maxLen) {
        if (str == null) {
            return null;
        }
        // Length counts Java chars: a 300-char string with maxLen 255 keeps chars 0 to 254, and
        // one of 255 or fewer is returned as is.
        return str.length() > maxLen ? str.substring(0, maxLen) : str;
    }

}
