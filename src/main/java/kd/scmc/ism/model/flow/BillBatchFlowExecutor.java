/*
 * Moves settle bills forward through save, submit and audit. Callers first register bills with
 * addNoSavedBill, then call positiveExecute with one generation sequence per source. The shared
 * bills map feeds every step, and levels records how far each bill has got. A round takes the next
 * bill of every live sequence and runs executeRound, which advances levels after each successful
 * batch. A failure stops its sequence and fails the later bills with preBillExecuteFail. Finally
 * the levels are turned back into status letters.
 */
package kd.scmc.ism.model.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.common.result.BatchBillOpResult;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.OperationUtil;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.flow.sequence.AbstractSequenceExecutor;

/**
 * 结算单据批量流转：按生成顺序对结算单据依次执行保存、提交、审核
 * <p>
 * 每个顺序（一张源单生成的结算单据）中，前一张单据全部操作成功后才执行后一张；
 * 同一轮次中各顺序的单据按单据类型批量执行。已保存的单据从当前状态继续流转
 */
public class BillBatchFlowExecutor {

	private static final Log log = LogFactory.getLog(BillBatchFlowExecutor.class);

	/**
	 * 依次执行的操作，下标+1 为操作成功后的状态级别
	 */
	private static final String[] OPERATIONS = { "save", "submit", "audit" };

	/**
	 * 状态级别对应的单据状态：0 未保存，1 暂存，2 已提交，3 已审核
	 */
	private static final String[] STATUS = { null, "A", "B", "C" };

	/**
	 * Keyed by primary key. Adding a bill with the same key again replaces the object but keeps
	 * its first position.
	 */
	private final Map<Long, DynamicObject> bills = new LinkedHashMap<>(16);

	/**
	 * 加入待流转的单据
	 */
	public void addNoSavedBill(DynamicObject bill) {
		bills.put(DynamicObjectUtil.getPkValue(bill), bill);
	}

	/**
	 * 按生成顺序正向流转（保存、提交、审核）
	 * 
	 * @param genSequences
	 *            每张源单的结算单据ID，按生成顺序
	 * @return 各单据的最终状态与失败原因
	 */
	public BatchBillOpResult positiveExecute(List<List<Long>> genSequences) {
		BatchBillOpResult result = new BatchBillOpResult();
		List<List<Long>> sequences = buildSequences(genSequences);
		// Levels start from the database, so bills that were saved earlier skip the operations
		// they have already passed.
		Map<Long, Integer> levels = initLevels();

		int maxLength = 0;
		for (List<Long> sequence : sequences) {
			maxLength = Math.max(maxLength, sequence.size());
		}
		Set<Integer> stoppedSeqs = new HashSet<>(16);
		// Example: sequences [[1,2,3],[4]] run 1 and 4 in round 0, 2 in round 1 and 3 in round 2.
		// If 1 fails, 2 and 3 get preBillExecuteFail and never run.
		for (int round = 0; round < maxLength; round++) {
			List<Long> roundIds = new ArrayList<>(sequences.size());
			for (int seqIndex = 0; seqIndex < sequences.size(); seqIndex++) {
				List<Long> sequence = sequences.get(seqIndex);
				if (!stoppedSeqs.contains(seqIndex) && round < sequence.size()) {
					roundIds.add(sequence.get(round));
				}
			}
			// All bills of a round run together, so bills of the same type from different sources
			// are batched.
			Map<Long, String> failInfos = executeRound(roundIds, levels);
			result.getFailReasonInfo().putAll(failInfos);
			for (int seqIndex = 0; seqIndex < sequences.size(); seqIndex++) {
				List<Long> sequence = sequences.get(seqIndex);
				if (stoppedSeqs.contains(seqIndex) || round >= sequence.size()
						|| !failInfos.containsKey(sequence.get(round))) {
					continue;
				}
				// Later bills of a failed sequence are not executed.
				stoppedSeqs.add(seqIndex);
				for (int next = round + 1; next < sequence.size(); next++) {
					// A stopped sequence is never picked again, so this reason is not overwritten
					// later.
					result.getFailReasonInfo().put(sequence.get(next), ModelLang.preBillExecuteFail());
				}
			}
		}
		// Every registered bill gets a status, including bills that never ran. Level 0 maps to
		// null.
		for (Map.Entry<Long, Integer> level : levels.entrySet()) {
			result.getBillStatusInfo().put(level.getKey(), STATUS[level.getValue()]);
		}
		return result;
	}

	/**
	 * 只保留已加入的单据；未出现在任何顺序中的单据各自单独成为一个顺序
	 */
	private List<List<Long>> buildSequences(List<List<Long>> genSequences) {
		// Unregistered ids are dropped. An id listed in two sequences is kept only in the first.
		// Empty sequences are discarded, so indices in stoppedSeqs refer to this filtered list.
		// Example: [[1,2],[2,3]] with bills 1 to 4 gives [[1,2],[3],[4]].
		List<List<Long>> sequences = new ArrayList<>(16);
		Set<Long> inSequence = new HashSet<>(16);
		if (genSequences != null) {
			for (List<Long> genSequence : genSequences) {
				List<Long> sequence = new ArrayList<>(genSequence.size());
				for (Long billId : genSequence) {
					if (bills.containsKey(billId) && inSequence.add(billId)) {
						sequence.add(billId);
					}
				}
				if (!sequence.isEmpty()) {
					sequences.add(sequence);
				}
			}
		}
		for (Long billId : bills.keySet()) {
			if (!inSequence.contains(billId)) {
				List<Long> sequence = new ArrayList<>(1);
				sequence.add(billId);
				sequences.add(sequence);
			}
		}
		return sequences;
	}

	/**
	 * 单据的当前状态级别：未保存的为0，已保存的按单据状态
	 */
	private Map<Long, Integer> initLevels() {
		// Each bill starts at 0. Only bills found in the database are raised, and their level
		// comes from the in-memory bill's status, not from the query.
		Map<Long, Integer> levels = new HashMap<>(bills.size());
		Map<String, Set<Long>> entityIds = new HashMap<>(16);
		for (Map.Entry<Long, DynamicObject> bill : bills.entrySet()) {
			levels.put(bill.getKey(), 0);
			String entity = bill.getValue().getDataEntityType().getName();
			Set<Long> ids = entityIds.get(entity);
			if (ids == null) {
				ids = new HashSet<>(16);
				entityIds.put(entity, ids);
			}
			ids.add(bill.getKey());
		}
		for (Map.Entry<String, Set<Long>> entry : entityIds.entrySet()) {
			DynamicObjectCollection savedBills = QueryServiceHelper.query(entry.getKey(), "id",
					new QFilter("id", "in", entry.getValue()).toArray());
			for (DynamicObject savedBill : savedBills) {
				Long billId = savedBill.getLong("id");
				levels.put(billId, getStatusLevel(bills.get(billId)));
			}
		}
		return levels;
	}

	/**
	 * billstatus is read first, then status. A, B and C give 1, 2 and 3. Any other value still
	 * counts as saved, level 1. The loop starts at 1 to skip the null in STATUS[0].
	 */
	private int getStatusLevel(DynamicObject bill) {
		String status = bill.getString("billstatus");
		if (status == null) {
			status = bill.getString("status");
		}
		for (int level = 1; level < STATUS.length; level++) {
			if (STATUS[level].equals(status)) {
				return level;
			}
		}
		return 1;
	}

	/**
	 * 一个轮次的单据依次执行各操作，已达到该操作状态的单据跳过，失败的单据不再执行后续操作
	 */
	private Map<Long, String> executeRound(List<Long> roundIds, Map<Long, Integer> levels) {
		Map<Long, String> failInfos = new HashMap<>(16);
		for (int opIndex = 0; opIndex < OPERATIONS.length; opIndex++) {
			Map<String, List<DynamicObject>> entityBills = new LinkedHashMap<>(16);
			for (Long billId : roundIds) {
				// A bill is skipped if it failed an earlier operation in this round or has already
				// reached this level. Example: a bill at level 2 runs only audit.
				if (failInfos.containsKey(billId) || levels.get(billId) > opIndex) {
					continue;
				}
				DynamicObject bill = bills.get(billId);
				String entity = bill.getDataEntityType().getName();
				List<DynamicObject> objs = entityBills.get(entity);
				if (objs == null) {
					objs = new ArrayList<>(16);
					entityBills.put(entity, objs);
				}
				objs.add(bill);
			}
			// One call is made per entity and operation, in order of the entity's first appearance
			// in the round.
			for (Map.Entry<String, List<DynamicObject>> entry : entityBills.entrySet()) {
				Map<Long, String> opFails = executeOperation(OPERATIONS[opIndex], entry.getKey(), entry.getValue());
				failInfos.putAll(opFails);
				for (DynamicObject bill : entry.getValue()) {
					Long billId = DynamicObjectUtil.getPkValue(bill);
					// A successful operation at index i sets the level to i + 1. Failed bills keep
					// their level.
					if (!opFails.containsKey(billId)) {
						levels.put(billId, opIndex + 1);
					}
				}
			}
		}
		return failInfos;
	}

	/**
	 * Save receives the full objects, since they may not be stored yet. The other operations
	 * receive primary keys only. An exception fails every bill in the batch.
	 */
	private Map<Long, String> executeOperation(String operation, String entity, List<DynamicObject> objs) {
		Map<Long, String> failInfos = new HashMap<>(16);
		OperateOption option = OperationUtil.getBackCallsOption();
		try {
			OperationResult opResult;
			if ("save".equals(operation)) {
				opResult = OperationServiceHelper.executeOperate(operation, entity,
						objs.toArray(new DynamicObject[objs.size()]), option);
			} else {
				Object[] ids = new Object[objs.size()];
				for (int i = 0; i < objs.size(); i++) {
					ids[i] = DynamicObjectUtil.getPkValue(objs.get(i));
				}
				opResult = OperationServiceHelper.executeOperate(operation, entity, ids, option);
			}
			if (opResult.isSuccess()) {
				return failInfos;
			}
			Set<String> successIds = new HashSet<>(16);
			for (Object pk : opResult.getSuccessPkIds()) {
				// Keys are compared as strings, so matching works whatever key type the result
				// returns.
				successIds.add(String.valueOf(pk));
			}
			for (DynamicObject obj : objs) {
				Long billId = DynamicObjectUtil.getPkValue(obj);
				if (!successIds.contains(String.valueOf(billId))) {
					failInfos.put(billId, ModelLang.billExecuteOperUnSuccess(obj.getString("billno"),
							ModelLang.getOperName(operation), AbstractSequenceExecutor.getErrorMessage(opResult, billId)));
				}
			}
		} catch (Exception e) {
			log.error(String.format("组织间结算：单据【%s】执行操作【%s】异常：%s", entity, operation,
					ExceptionUtils.getExceptionStackTraceMessage(e)));
			for (DynamicObject obj : objs) {
				failInfos.put(DynamicObjectUtil.getPkValue(obj), ModelLang.billExecuteOperErro(operation));
			}
		}
		return failInfos;
	}
}
