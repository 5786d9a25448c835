// Stand-in for the host platform: the platform's runtime exception carrying an error code.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args));
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	private static String format(ErrorCode errorCode, Object[] args) {
		if (errorCode == null) {
			return null;
		}
		String msg = errorCode.getMessage();
		if (msg == null || args == null || args.length == 0) {
			return msg;
		}
		return MessageFormat.format(msg.replace("'", "''"), args);
	}
}
