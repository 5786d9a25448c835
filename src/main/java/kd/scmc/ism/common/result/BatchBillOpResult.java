/*
 * Holds, keyed by settlement bill ID, each bill's resulting status and its failure reason. The
 * getters return the maps themselves, so callers fill them in place.
 */
package kd.scmc.ism.common.result;

import java.util.HashMap;
import java.util.Map;

/**
 * 结算单据批量执行结果：执行后的单据状态与失败原因，均以结算单ID为键
 * <p>
 * 返回的是内部的映射本身，执行方直接向其中写入
 * </p>
 */
public class BatchBillOpResult {

	/** 结算单ID -> 执行后的单据状态 */
	private Map<Long, String> billStatusInfo = new HashMap<>(16);

	/** 结算单ID -> 执行失败原因 */
	private Map<Long, String> failReasonInfo = new HashMap<>(16);

	public Map<Long, String> getBillStatusInfo() {
		return billStatusInfo;
	}

	public Map<Long, String> getFailReasonInfo() {
		return failReasonInfo;
	}
}
