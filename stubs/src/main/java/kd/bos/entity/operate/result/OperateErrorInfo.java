// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.operate.result;

import java.io.Serializable;

/**
 * One error of an operation: the message and the pk of the data it is about.
 */
public class OperateErrorInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String message;
	private Object pkValue;

	public OperateErrorInfo(String errorCode, String message, Object pkValue) {
		this.errorCode = errorCode;
		this.message = message;
		this.pkValue = pkValue;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getPkValue() {
		return pkValue;
	}

	@Override
	public String toString() {
		return (pkValue == null ? "" : pkValue + ": ") + message;
	}
}
