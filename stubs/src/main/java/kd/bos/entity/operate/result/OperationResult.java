// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * The result of an operation: success, the pks it succeeded on, validation errors, a message and
 * custom data set by the operation plug-ins.
 */
public class OperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();
	private final Map<String, String> customData = new HashMap<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		List<OperateErrorInfo> all = new ArrayList<>();
		for (ValidateResult r : validateResult.getValidateErrors()) {
			all.addAll(r.getAllErrorInfo());
		}
		return all;
	}

	public Map<String, String> getCustomData() {
		return customData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(success ? "success" : "fail");
		if (!successPkIds.isEmpty()) {
			sb.append(" pks ").append(successPkIds);
		}
		if (message != null) {
			sb.append(": ").append(message);
		}
		for (OperateErrorInfo info : getAllErrorInfo()) {
			sb.append("\n    ").append(info);
		}
		return sb.toString();
	}
}
