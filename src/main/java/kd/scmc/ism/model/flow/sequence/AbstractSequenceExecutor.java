/*
 * Runs one operation over bills grouped by entity number. Entities run in the order a subclass
 * returns from sortEntities, with one batch call each through executeEntity. Failed bills and
 * their messages are collected into a result that starts as success. getErrorMessage is public and
 * static, and BillBatchFlowExecutor and UnSettleOperExecute also use it to build per-bill
 * messages.
 */
package kd.scmc.ism.model.flow.sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.common.result.BatchOpExecuteResult;
import kd.scmc.ism.common.utils.OperationUtil;
import kd.scmc.ism.lang.ModelLang;

/**
 * 按单据类型顺序批量执行操作：同一单据类型的单据一次执行，单据类型的先后由子类决定
 */
public abstract class AbstractSequenceExecutor {

	protected static final Log log = LogFactory.getLog(AbstractSequenceExecutor.class);

	/**
	 * 执行操作
	 * 
	 * @param opKey
	 *            操作标识，如 submit、audit
	 * @param entityNumber2Bill
	 *            key 单据类型 value（key 单据ID value 单据）
	 * @return 执行结果，失败单据带失败原因
	 */
	public BatchOpExecuteResult execute(String opKey, Map<String, Map<Long, DynamicObject>> entityNumber2Bill) {
		BatchOpExecuteResult result = BatchOpExecuteResult.success(opKey);
		// Only entities in the subclass's returned list are executed. An entity returned with no
		// bills is skipped.
		for (String entityNumber : sortEntities(entityNumber2Bill.keySet())) {
			Map<Long, DynamicObject> bills = entityNumber2Bill.get(entityNumber);
			if (bills == null || bills.isEmpty()) {
				continue;
			}
			// A failure in one entity does not stop the later entities from running.
			result.getFailedBillMessage().putAll(executeEntity(opKey, entityNumber, bills.keySet()));
		}
		return result;
	}

	/**
	 * 单据类型的执行顺序
	 * 
	 * @param entityNumbers
	 *            参与执行的单据类型
	 * @return 排好顺序的单据类型
	 */
	protected abstract List<String> sortEntities(Collection<String> entityNumbers);

	private Map<Long, String> executeEntity(String opKey, String entityNumber, Set<Long> billIds) {
		Map<Long, String> failInfos = new HashMap<>(16);
		OperateOption option = OperationUtil.getBackCallsOption();
		try {
			OperationResult opResult = OperationServiceHelper.executeOperate(opKey, entityNumber, billIds.toArray(),
					option);
			if (opResult.isSuccess()) {
				return failInfos;
			}
			// Success keys are turned into Long values through their string form, so they can be
			// compared with billIds.
			Set<Long> successIds = new HashSet<>(16);
			for (Object pk : opResult.getSuccessPkIds()) {
				successIds.add(Long.valueOf(String.valueOf(pk)));
			}
			for (Long billId : billIds) {
				if (!successIds.contains(billId)) {
					failInfos.put(billId, ModelLang.billExecuteOperUnSuccess(ModelLang.getOperName(opKey),
							getErrorMessage(opResult, billId)));
				}
			}
		} catch (Exception e) {
			log.error(String.format("组织间结算：单据【%s】执行操作【%s】异常：%s", entityNumber, opKey,
					ExceptionUtils.getExceptionStackTraceMessage(e)));
			// An exception fails every bill of this entity with a generic message.
			for (Long billId : billIds) {
				failInfos.put(billId, ModelLang.billExecuteOperErro(opKey));
			}
		}
		return failInfos;
	}

	/**
	 * 取单据的失败信息（单据自己的和不属于任何单据的错误），没有时取操作结果的信息
	 */
	public static String getErrorMessage(OperationResult opResult, Long billId) {
		// Errors without a primary key count as batch-wide and are added to every bill's message.
		// Keys are compared as strings. Example: errors for pk 7 "x", null "y" and 8 "z" give
		// "x;y" for bill 7. If nothing matches and the result has no message, the result is an
		// empty string.
		List<String> messages = new ArrayList<>(4);
		for (OperateErrorInfo errorInfo : opResult.getAllErrorInfo()) {
			Object pk = errorInfo.getPkValue();
			if (pk == null || String.valueOf(billId).equals(String.valueOf(pk))) {
				messages.add(errorInfo.getMessage());
			}
		}
		if (messages.isEmpty() && StringUtils.isNotEmpty(opResult.getMessage())) {
			messages.add(opResult.getMessage());
		}
		return String.join(";", messages);
	}
}
