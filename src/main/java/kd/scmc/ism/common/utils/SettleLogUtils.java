/*
 * Translates between the single-letter status stored on a settlement bill and the status code kept
 * on a settle log entry, in both directions. It also trims failure messages to the lengths of the
 * head and entry fields before they are stored. The two mappings are inverses only for saved,
 * submitted, audited and deleted. The not-generated log code, and any other unmapped code, maps
 * back to null.
 */
package kd.scmc.ism.common.utils;

import kd.scmc.ism.common.consts.config.SettleLogConsts;

/**
 * 结算日志工具：结算单据状态与日志分录状态的互转，失败原因按字段长度截断
 */
public class SettleLogUtils {

	/** 表头失败原因（billfailcause）最大长度 */
	private static final int HEAD_ERRO_MSG_MAX_LEN = 2000;

	/** 分录失败原因（failcause）最大长度 */
	private static final int ENTRY_ERRO_MSG_MAX_LEN = 500;

	/** 单据状态：暂存 */
	private static final String BILL_STATUS_SAVE = "A";
	/** 单据状态：已提交 */
	private static final String BILL_STATUS_SUBMIT = "B";
	/** 单据状态：已审核 */
	private static final String BILL_STATUS_AUDIT = "C";
	/** 单据已删除（查询不到单据时） */
	private static final String BILL_STATUS_DELETE = "DELETE";

	private SettleLogUtils() {
	}

	/**
	 * 单据状态转为日志分录的结算单据状态
	 * <pre>
	 * A -> 2 已保存，B -> 3 已提交，C -> 4 已审核，DELETE -> 5 已删除，
	 * 其他（单据未生成或未保存）-> 0 未生成
	 * </pre>
	 */
	public static String tansferToLogStatus(String billStatus) {
		// Null is handled before the switch because a switch on a null String throws
		// NullPointerException; a bill with no status counts as not generated.
		if (billStatus == null) {
			return SettleLogConsts.BILL_STATUS_UN_GENERATE;
		}
		switch (billStatus) {
			case BILL_STATUS_SAVE:
				return SettleLogConsts.BILL_STATUS_SAVE;
			case BILL_STATUS_SUBMIT:
				return SettleLogConsts.BILL_STATUS_SUBMIT;
			case BILL_STATUS_AUDIT:
				return SettleLogConsts.BILL_STATUS_AUDIT;
			case BILL_STATUS_DELETE:
				return SettleLogConsts.BILL_STATUS_DELETE;
			// Any status letter outside A, B, C and DELETE also becomes not generated rather than
			// raising an error.
			default:
				return SettleLogConsts.BILL_STATUS_UN_GENERATE;
		}
	}

	/**
	 * 日志分录的结算单据状态转为单据状态，未生成、暂存等无对应单据状态的返回 null
	 */
	public static String tansferToBillStatus(String logStatus) {
		// The same null guard applies here; null tells the caller there is no bill status to write
		// back.
		if (logStatus == null) {
			return null;
		}
		switch (logStatus) {
			case SettleLogConsts.BILL_STATUS_SAVE:
				return BILL_STATUS_SAVE;
			case SettleLogConsts.BILL_STATUS_SUBMIT:
				return BILL_STATUS_SUBMIT;
			case SettleLogConsts.BILL_STATUS_AUDIT:
				return BILL_STATUS_AUDIT;
			case SettleLogConsts.BILL_STATUS_DELETE:
				return BILL_STATUS_DELETE;
			default:
				return null;
		}
	}

	/**
	 * 表头失败原因截断
	 */
	public static String headErroMsgCutDown(String msg) {
		return CommonUtils.cutStr(msg, HEAD_ERRO_MSG_MAX_LEN);
	}

	/**
	 * 分录失败原因截断
	 */
	public static String entryErroMsgCutDown(String msg) {
		return CommonUtils.cutStr(msg, ENTRY_ERRO_MSG_MAX_LEN);
	}
}
