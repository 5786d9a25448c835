/*
 * Records an operation key and the bills that failed it. Instances start empty through success,
 * and failures are added by writing into the returned map.
 */
package kd.scmc.ism.common.result;

import java.util.HashMap;
import java.util.Map;

/**
 * 单据批量操作的执行结果：操作标识与执行失败的单据信息
 * <p>
 * 返回的是内部的映射本身，执行方直接向其中写入
 * </p>
 */
public class BatchOpExecuteResult {

	private final String opKey;

	/** 单据ID -> 失败信息 */
	private Map<Long, String> failedBillMessage = new HashMap<>(16);

	/**
	 * The private constructor makes success the only way to create an instance, so every result
	 * begins with no failures.
	 */
	private BatchOpExecuteResult(String opKey) {
		this.opKey = opKey;
	}

	/**
	 * 创建一个没有失败单据的结果
	 *
	 * @param opKey 操作标识
	 */
	public static BatchOpExecuteResult success(String opKey) {
		return new BatchOpExecuteResult(opKey);
	}

	public Map<Long, String> getFailedBillMessage() {
		return failedBillMessage;
	}
}
