// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * The errors one validator found.
 */
public class ValidateResult {

	private String validatorKey;
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

	public void setValidatorKey(String validatorKey) {
		this.validatorKey = validatorKey;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	public boolean isSuccess() {
		return allErrorInfo.isEmpty();
	}
}
