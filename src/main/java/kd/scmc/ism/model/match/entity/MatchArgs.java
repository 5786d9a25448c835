/*
 * Carries one matching request: the bill model, an id for it, an optional preset result id, and a
 * map of extra values that group strategies and engines read by key, such as supplier, demand and
 * id.
 */
package kd.scmc.ism.model.match.entity;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.ism.model.bill.ISettleBillModel;

/**
 * 匹配参数：参与匹配的单据模型、分组信息与可直接指定的结果数据ID
 */
public class MatchArgs {

	/**
	 * 参数标识，一般为参与匹配的单据（分录）ID
	 */
	private final long matchId;

	/**
	 * 参与匹配的单据模型
	 */
	private final ISettleBillModel billModel;

	/**
	 * 直接指定的结果数据ID，0表示未指定
	 */
	private long resultId = 0L;

	/**
	 * 分组等附加信息
	 */
	private final Map<String, Object> additonInfo = new HashMap<>(16);

	public MatchArgs(long matchId, ISettleBillModel billModel) {
		this.matchId = matchId;
		this.billModel = billModel;
	}

	/**
	 * 按单据模型构建匹配参数
	 * 
	 * @param billModel
	 *            单据模型
	 * @return 匹配参数
	 */
	public static MatchArgs buildMatch(ISettleBillModel billModel) {
		// A null model gives matchId 0 rather than failing.
		long matchId = billModel == null ? 0L : billModel.getId();
		return new MatchArgs(matchId, billModel);
	}

	/**
	 * 按单据模型和分组信息构建匹配参数
	 * 
	 * @param billModel
	 *            单据模型
	 * @param groupInfo
	 *            分组信息
	 * @return 匹配参数
	 */
	public static MatchArgs buildMatch(ISettleBillModel billModel, Map<String, Object> groupInfo) {
		MatchArgs args = buildMatch(billModel);
		if (groupInfo != null) {
			// The entries are copied, so later changes to the caller's map are not seen here; a
			// null map leaves the info empty.
			args.additonInfo.putAll(groupInfo);
		}
		return args;
	}

	public long getMatchId() {
		return matchId;
	}

	public ISettleBillModel getBillModel() {
		return billModel;
	}

	public long getResultId() {
		return resultId;
	}

	public void setResultId(Long resultId) {
		// null is stored as 0, the not-set value.
		this.resultId = resultId == null ? 0L : resultId.longValue();
	}

	public Map<String, Object> getAdditonInfo() {
		return additonInfo;
	}

	public void putAddtionInfo(String key, Object value) {
		additonInfo.put(key, value);
	}
}
