// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The validators' results of one operation.
 */
public class ValidateResultCollection {

	private final List<ValidateResult> validateErrors = new ArrayList<>();

	public List<ValidateResult> getValidateErrors() {
		return validateErrors;
	}

	public void addValidateError(ValidateResult result) {
		validateErrors.add(result);
	}

	public int getErrorCount() {
		int n = 0;
		for (ValidateResult r : validateErrors) {
			n += r.getAllErrorInfo().size();
		}
		return n;
	}

	public boolean isSuccess() {
		return getErrorCount() == 0;
	}
}
