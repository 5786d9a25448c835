/*
 * Collects per-bill failure reasons for settlement and reversal. Reasons are kept in insertion
 * order and de-duplicated per bill, and are joined with ";" on output. A result counts as success
 * only while no bill has an entry at all.
 */
package kd.scmc.ism.common.result;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;

/**
 * 结算/反结算操作结果：按源单ID记录失败原因，没有失败记录即为成功
 * <p>
 * 同一单据的多条失败原因按加入顺序保留、去重，取出时以“;”连接
 * </p>
 */
public class SettleOperResult {

	/** 源单ID -> 失败原因 */
	private Map<Long, Set<String>> failInfos = new LinkedHashMap<>(16);

	/**
	 * 记录失败原因
	 *
	 * @param billId 源单ID
	 * @param failReason 失败原因
	 */
	public void addFailInfo(Long billId, String failReason) {
		// The bill entry is created before the reason is checked. An empty reason therefore still
		// marks the bill as failed, and getFailReasons maps it to an empty string.
		Set<String> reasons = getReasons(billId);
		if (StringUtils.isNotEmpty(failReason)) {
			reasons.add(failReason);
		}
	}

	/**
	 * 以错误码记录失败，失败原因为错误码的错误信息
	 *
	 * @param billId 源单ID
	 * @param errorCode 错误码
	 */
	public void addFailInfo(Long billId, ErrorCode errorCode) {
		addFailInfo(billId, errorCode.getMessage());
	}

	/**
	 * 批量记录同一失败原因
	 */
	public void batchAddFailInfo(Collection<Long> billIds, String failReason) {
		for (Long billId : billIds) {
			addFailInfo(billId, failReason);
		}
	}

	/**
	 * 合并另一结果的失败信息
	 */
	public void combine(SettleOperResult other) {
		// Merging a result into itself is skipped, which also avoids iterating a map while adding
		// to it.
		if (other == null || other == this) {
			return;
		}
		for (Map.Entry<Long, Set<String>> failInfo : other.failInfos.entrySet()) {
			// Reasons already present for the same bill are not repeated, and the other result's
			// bill order follows this one's.
			getReasons(failInfo.getKey()).addAll(failInfo.getValue());
		}
	}

	/**
	 * 没有任何失败记录时为成功
	 */
	public boolean isSuccess() {
		return failInfos.isEmpty();
	}

	/**
	 * 失败原因：源单ID -> 以“;”连接的失败原因
	 */
	public Map<Long, String> getFailReasons() {
		Map<Long, String> failReasons = new LinkedHashMap<>(failInfos.size());
		for (Map.Entry<Long, Set<String>> failInfo : failInfos.entrySet()) {
			// For example, reasons {"A", "B"} become "A;B".
			failReasons.put(failInfo.getKey(), String.join(";", failInfo.getValue()));
		}
		return failReasons;
	}

	/**
	 * 以单据编号为键的失败原因（以“;”连接）
	 *
	 * @param billNos 源单ID -> 单据编号，没有编号的单据以ID作为键
	 */
	public Map<String, Object> getFailReasonsWithNo(Map<Long, String> billNos) {
		Map<String, Object> failReasons = new LinkedHashMap<>(failInfos.size());
		for (Map.Entry<Long, Set<String>> failInfo : failInfos.entrySet()) {
			Long billId = failInfo.getKey();
			String billNo = billNos.get(billId);
			// A missing or empty number falls back to the ID as a string. If a number equals
			// another bill's ID string, the later put overwrites the earlier one.
			if (StringUtils.isEmpty(billNo)) {
				billNo = String.valueOf(billId);
			}
			failReasons.put(billNo, String.join(";", failInfo.getValue()));
		}
		return failReasons;
	}

	private Set<String> getReasons(Long billId) {
		// Creates the LinkedHashSet lazily, which keeps per-bill order and removes duplicates.
		return failInfos.computeIfAbsent(billId, k -> new LinkedHashSet<>(4));
	}

	/**
	 * 服务返回值：{success: 是否全部成功, messages: {源单ID: 失败原因}}
	 */
	public Map<String, Object> toMapInfo() {
		// The map is rebuilt on each call from the current state, so later additions are not
		// reflected in an earlier return value.
		Map<String, Object> mapInfo = new HashMap<>(4);
		mapInfo.put("success", isSuccess());
		mapInfo.put("messages", getFailReasons());
		return mapInfo;
	}
}
