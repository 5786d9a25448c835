/*
 * Per-request wrapper around a GenerateBillArgs that the generation chain fills with a
 * ConvertBillArgs and uses to record the outcome. convertResult holds a small state: 0 untouched,
 * 1 failed, 2 marked successful, and isSuccess can still lower 2 to 1 when the bill argument holds
 * fail reasons. getConvertResult turns the final state into a GenerateResult.
 */
package kd.scmc.ism.business.billgenerate.args;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.scmc.ism.common.model.args.GenerateBillArgs;
import kd.scmc.ism.common.model.args.GenerateResult;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.relation.RelationEntryModel;

public class SettleBillConvertArgs {
	// 源单分录key
	private final String sourceEntryKey;
	private final long argsId;
	private final long scRuleId;
	private GenerateBillArgs genArgs = null;
	private ConvertBillArgs convertArgs;
	/**
	 * 0 untouched, 1 failed, 2 marked successful.
	 */
	private int convertResult = 0;
	private List<String> errorMsgs = new ArrayList<>(4);

	public SettleBillConvertArgs(long argsId, GenerateBillArgs genArgs, String srcEntryKey, long scRuleId) {
		super();
		this.argsId = argsId;
		this.genArgs = genArgs;
		this.sourceEntryKey = srcEntryKey;
		this.scRuleId = scRuleId;
	}

	public Long getArgsId() {
		return argsId;
	}

	public long getScRuleId() {
		return scRuleId;
	}

	public DynamicObject getSourceBillObj() {
		return genArgs.getModel().getObj();
	}

	public void setConvertArgs(ConvertBillArgs convertArgs) {
		this.convertArgs = convertArgs;
	}

	public ConvertBillArgs getConvertArgs() {
		return convertArgs;
	}

	/**
	 * Sees only state 1, so an argument in state 2 that has fail reasons reads as not failed until
	 * isSuccess has run.
	 */
	public boolean isFail() {
		return convertResult == 1;
	}

	public void setSuccess() {
		convertResult = 2;
	}

	/**
	 * Not a pure getter: in state 2 with fail reasons it switches to 1 and copies them into
	 * errorMsgs, and later calls return false at once, so the copy happens once. Example: state 2
	 * with reasons {x} gives false with errorMsgs [x]; a second call adds nothing.
	 */
	public boolean isSuccess() {
		if (convertResult == 2) {
			if (convertArgs != null) {
				Set<String> failReasons = convertArgs.getFailReasons();
				if (failReasons != null && failReasons.size() > 0) {
					convertResult = 1;
					errorMsgs.addAll(failReasons);
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public List<String> getErrorMsgs() {
		return errorMsgs;
	}

	/**
	 * Overrides any earlier setSuccess; each call appends one message.
	 */
	public void setFailInfo(String failInfo) {
		convertResult = 1;
		errorMsgs.add(failInfo);
	}

	public String getSourceEntity() {
		return genArgs.getSourceBillType();
	}

	public Long getSrcBillId() {
		return getSourceBillObj().getLong("id");
	}

	/**
	 * 获取指定源单分录的所有勾选行
	 */
	public List<ListSelectedRow> getSrcSelectedRows(String sourceEntryKey) {
		// Matches on the parameter; a null key throws, because equals is called on it.
		List<ListSelectedRow> selectedRows = new ArrayList<>();
		List<ListSelectedRow> rows = genArgs.getRows();
		for (ListSelectedRow row : rows) {
			if (sourceEntryKey.equals(row.getEntryEntityKey())) {
				selectedRows.add(row);
			}
		}
		return selectedRows;

	}

	public GenerateResult getConvertResult(SettleBillMapCfg mapCfg) {
		// On failure the message is the list's toString, for example "[a, b]", or "[]" when
		// nothing was recorded and the state is still 0.
		return isSuccess() ? GenerateResult.createSuccessResult(convertArgs.getDestObj(), mapCfg)
				: GenerateResult.createFailResult(errorMsgs.toString());
	}

	public DynamicObject getSettleRelation() {
		return genArgs.getSettleRelations();
	}

	public RelationEntryModel getSettleRelationDetail() {
		return genArgs.getEntryModel();
	}

}
