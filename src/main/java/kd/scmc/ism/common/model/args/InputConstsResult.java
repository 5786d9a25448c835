/*
 * An immutable value returned when the constants or condition input dialog closes. The callback id
 * tells the receiver which field the value and description belong to.
 */
package kd.scmc.ism.common.model.args;

/**
 * 常量/条件输入框的返回结果：回调标识、常量值和常量描述
 */
public class InputConstsResult {

	/**
	 * 打开输入框时指定的回调标识
	 */
	private final String closeCallBackId;

	/**
	 * 常量值
	 */
	private final String consts;

	/**
	 * 常量描述
	 */
	private final String constsDes;

	public InputConstsResult(String closeCallBackId, String consts, String constsDes) {
		this.closeCallBackId = closeCallBackId;
		this.consts = consts;
		this.constsDes = constsDes;
	}

	public String getCloseCallBackId() {
		return closeCallBackId;
	}

	public String getConsts() {
		return consts;
	}

	public String getConstsDes() {
		return constsDes;
	}
}
