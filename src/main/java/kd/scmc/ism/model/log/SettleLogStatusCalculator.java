/*
 * Derives one log status from the last status stored per settle bill id by counting deletions and
 * audits.
 */
package kd.scmc.ism.model.log;

import java.util.HashMap;
import java.util.Map;

/**
 * 按一张源单生成的各结算单据的单据状态计算结算日志的生成状态
 * <p>
 * 单据状态：A 暂存，B 已提交，C 已审核，DELETE 已删除。
 * 日志状态：全部删除为 D，全部审核为 A，没有删除但未全部审核为 E，部分删除为 B
 */
public class SettleLogStatusCalculator {

	public static final String BILL_DELETE = "DELETE";

	/**
	 * 源单ID
	 */
	private final Long srcBillId;

	private final Map<Long, String> billStatus = new HashMap<>(16);

	public SettleLogStatusCalculator(Long srcBillId) {
		this.srcBillId = srcBillId;
	}

	public void addSettleBillAndStatus(Long settleBillId, String status) {
		billStatus.put(settleBillId, status);
	}

	/**
	 * 计算日志状态
	 * 
	 * @return 日志状态，没有结算单据时为null
	 */
	public String calStatus() {
		if (billStatus.isEmpty()) {
			return null;
		}
		int deleteCount = 0;
		int auditCount = 0;
		for (String status : billStatus.values()) {
			// Statuses other than DELETE and C, such as A or B, count toward neither total.
			if (BILL_DELETE.equals(status)) {
				deleteCount++;
			} else if ("C".equals(status)) {
				auditCount++;
			}
		}
		int total = billStatus.size();
		// Deletion outranks audit: {DELETE, DELETE} gives D, {DELETE, C} gives B, {C, C} gives A
		// and {C, A} gives E.
		if (deleteCount == total) {
			return "D";
		}
		if (deleteCount > 0) {
			return "B";
		}
		return auditCount == total ? "A" : "E";
	}
}
