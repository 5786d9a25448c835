/*
 * Records the bills generated from one source bill, grouped by key. Both the groups and the bills
 * inside each group keep the order they were added, and getAllExecBillIds flattens them in that
 * order.
 */
package kd.scmc.ism.common.model.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scmc.ism.common.utils.CommonUtils;

/**
 * 一张源单生成的结算单据的执行顺序：按关联分组（groupkey）依次记录，
 * 分组之间和分组内部均保持生成顺序
 */
public class BillExecSequence {

	/** 业务追溯号 */
	private String bizTraceNo;

	/** 分组 -> 该分组生成的单据（生成顺序） */
	private Map<String, List<BillExecuteInfo>> execInfos = new LinkedHashMap<>(16);

	public void addExecInfo(String groupKey, BillExecuteInfo info) {
		// Appends to the group's list. The LinkedHashMap keeps groups in the order they were first
		// seen.
		CommonUtils.mapGetListValue(execInfos, groupKey).add(info);
	}

	/**
	 * 全部单据ID，按生成顺序
	 */
	public List<Long> getAllExecBillIds() {
		// Groups come first-seen first and bills within a group in order, so one group's ids stay
		// together even when it was added to later.
		List<Long> billIds = new ArrayList<>(16);
		for (List<BillExecuteInfo> infos : execInfos.values()) {
			for (BillExecuteInfo info : infos) {
				billIds.add(info.getBillId());
			}
		}
		return billIds;
	}

	public void setBizTraceNo(String bizTraceNo) {
		this.bizTraceNo = bizTraceNo;
	}
}
