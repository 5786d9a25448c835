/*
 * A factory for this module's error codes. Each call returns a new ErrorCode that pairs a fixed
 * code string with a message.
 */
package kd.scmc.ism.common.errocode;

import kd.bos.exception.ErrorCode;
import kd.scmc.ism.lang.ModelLang;

/**
 * 组织间结算错误码
 * <p>
 * Form plug-ins tell the codes apart by getCode(): "ISMEC-BZ0002" (no data found) is shown as an
 * error notification, any other code as a tip.
 */
public class ISMErrorCode {

	// 单据没有匹配的判定配置
	private static final String NOT_MATCH_JUDGE = "ISMEC-BZ0001";
	// 查询不到数据
	private static final String QUERY_NO_DATA = "ISMEC-BZ0002";

	private ISMErrorCode() {}

	public static ErrorCode notMatchJudge() {
		// The message comes from ModelLang's language resource and not from the caller.
		return new ErrorCode(NOT_MATCH_JUDGE, ModelLang.noMatchedJudgementCfg());
	}

	public static ErrorCode queryNoData(String message) {
		// The caller supplies the message, but the code is always QUERY_NO_DATA, so plug-ins can
		// still match on it.
		return new ErrorCode(QUERY_NO_DATA, message);
	}
}
