/*
 * Answers which bills have business flows, running or finished, by querying the running-flow
 * entity and the finished-flow entity with the bill ID as the business key, and triggers a flow
 * through the platform workflow service. Long bill IDs are turned into string keys by
 * toBusinessKeys before querying. String keys read back are turned into Long through
 * SettleBillQueryHelper.toLong, and rows that give null are dropped. Every lookup goes through
 * queryBusinessKeys, which narrows by flow key only when one is given. The class keeps no state,
 * and every call reads the database.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 业务流程服务助手类
 * <p>
 * 业务流程以单据ID作为业务主键（businesskey）：执行中的流程在 wf_execution，已完成的流程在
 * bpm_historicalprocess，两者都记录业务追溯号（biztraceno）与业务流程标识（bizflowkey）
 * </p>
 */
public class BizFlowServiceHelper {

	private static final Log log = LogFactory.getLog(BizFlowServiceHelper.class);

	/**
	 * 执行中的业务流程
	 */
	public static final String RUNNING_FLOW = "wf_execution";

	/**
	 * 已完成的业务流程
	 */
	public static final String FINISHED_FLOW = "bpm_historicalprocess";

	private static final String BUSINESS_KEY = "businesskey";

	private static final String BIZ_TRACE_NO = "biztraceno";

	private static final String BIZ_FLOW_KEY = "bizflowkey";

	private BizFlowServiceHelper() {
	}

	/**
	 * 获取单据所在业务流程的业务追溯号，执行中的流程优先
	 * 
	 * @param billIds 单据ID
	 * @return 单据ID - 业务追溯号，没有业务流程的单据不在结果中
	 */
	public static Map<Long, String> getBizTraceNos(Collection<Long> billIds) {
		// Returned even for null or empty input, so callers always get a mutable map and never
		// null.
		Map<Long, String> traceNos = new HashMap<>(16);
		if (billIds == null || billIds.isEmpty()) {
			return traceNos;
		}
		List<String> businessKeys = toBusinessKeys(billIds);
		// Finished flows are read first and running flows second, so when a bill appears in both,
		// the running flow's trace number overwrites the finished one; e.g. bill 100 with finished
		// trace T1 and running trace T2 ends as 100 -> T2. Within one entity, a later row for the
		// same bill also replaces an earlier one.
		for (String entity : new String[] { FINISHED_FLOW, RUNNING_FLOW }) {
			DynamicObjectCollection flows = QueryServiceHelper.query(entity, BUSINESS_KEY + "," + BIZ_TRACE_NO,
					new QFilter(BUSINESS_KEY, "in", businessKeys).toArray());
			for (DynamicObject flow : flows) {
				String traceNo = flow.getString(BIZ_TRACE_NO);
				Long billId = SettleBillQueryHelper.toLong(flow.getString(BUSINESS_KEY));
				// Rows whose key gives no Long or whose trace number is empty are skipped, so such
				// a bill keeps the value from the other entity or stays absent.
				if (billId != null && StringUtils.isNotEmpty(traceNo)) {
					traceNos.put(billId, traceNo);
				}
			}
		}
		return traceNos;
	}

	/**
	 * 有执行中业务流程的单据
	 * 
	 * @param billIds 单据ID
	 * @return 有执行中业务流程的单据ID
	 */
	public static List<String> getRunningBizFlowByBillIds(Collection<String> billIds) {
		return new ArrayList<>(queryBusinessKeys(RUNNING_FLOW, billIds, null));
	}

	/**
	 * 有已完成业务流程的单据
	 * 
	 * @param billIds 单据ID
	 * @return 有已完成业务流程的单据ID
	 */
	public static List<String> getFinishedBizFlowByBillIds(Collection<String> billIds) {
		return new ArrayList<>(queryBusinessKeys(FINISHED_FLOW, billIds, null));
	}

	/**
	 * 有执行中业务流程的单据
	 * 
	 * @param billIds 单据ID
	 * @return 有执行中业务流程的单据ID
	 */
	public static Set<Long> getBizFlowExecutionByIds(Collection<Long> billIds) {
		Set<Long> runningIds = new HashSet<>(16);
		if (billIds == null || billIds.isEmpty()) {
			return runningIds;
		}
		// Only keys that convert back to Long are kept; null IDs were already dropped by
		// toBusinessKeys.
		for (String businessKey : queryBusinessKeys(RUNNING_FLOW, toBusinessKeys(billIds), null)) {
			Long billId = SettleBillQueryHelper.toLong(businessKey);
			if (billId != null) {
				runningIds.add(billId);
			}
		}
		return runningIds;
	}

	/**
	 * 单据的业务流程是否在执行中
	 * 
	 * @param billId     单据ID
	 * @param flowNumber 业务流程标识
	 */
	public static boolean isRunningBizFlow(String billId, String flowNumber) {
		// The flow key limits the match only when flowNumber is not empty; with an empty
		// flowNumber, any running flow of the bill counts.
		return !queryBusinessKeys(RUNNING_FLOW, Collections.singletonList(billId), flowNumber).isEmpty();
	}

	/**
	 * 单据的业务流程是否已完成
	 * 
	 * @param billId     单据ID
	 * @param flowNumber 业务流程标识
	 */
	public static boolean isFinishedBizFlow(String billId, String flowNumber) {
		return !queryBusinessKeys(FINISHED_FLOW, Collections.singletonList(billId), flowNumber).isEmpty();
	}

	/**
	 * 触发单据的业务流程
	 * 
	 * @param billType   单据实体标识
	 * @param billId     单据ID
	 * @param flowNumber 业务流程标识
	 * @param params     业务流程参数
	 */
	public static void triggerBizFlow(String billType, String billId, String flowNumber, Map<String, Object> params) {
		log.info("触发业务流程：" + billType + "，" + billId + "，" + flowNumber);
		WorkflowServiceHelper.triggerBizFlow(billType, billId, flowNumber, params);
	}

	private static Set<String> queryBusinessKeys(String entity, Collection<String> billIds, String flowNumber) {
		// Insertion order follows the query's row order, and several rows for one bill collapse to
		// a single key.
		Set<String> businessKeys = new LinkedHashSet<>(16);
		if (billIds == null || billIds.isEmpty()) {
			return businessKeys;
		}
		// Empty input has already returned above, so the IN filter is never built without values.
		QFilter filter = new QFilter(BUSINESS_KEY, "in", new ArrayList<>(billIds));
		if (StringUtils.isNotEmpty(flowNumber)) {
			filter.and(BIZ_FLOW_KEY, "=", flowNumber);
		}
		DynamicObjectCollection flows = QueryServiceHelper.query(entity, BUSINESS_KEY, filter.toArray());
		for (DynamicObject flow : flows) {
			businessKeys.add(flow.getString(BUSINESS_KEY));
		}
		return businessKeys;
	}

	private static List<String> toBusinessKeys(Collection<Long> billIds) {
		// Null IDs are skipped, so the returned list can be shorter than the input.
		List<String> businessKeys = new ArrayList<>(billIds.size());
		for (Long billId : billIds) {
			if (billId != null) {
				businessKeys.add(String.valueOf(billId));
			}
		}
		return businessKeys;
	}
}
