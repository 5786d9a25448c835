/*
 * Refuses to delete any bill whose number starts with "KEEP-", adding one error per such entity.
 * Other bills, and bills without a number, pass.
 */
package kd.scmc.ism;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * A delete validator of the tests (test ism-bindings.json): a bill whose number starts with "KEEP-" cannot be
 * deleted, as a bill that the host refuses to delete.
 */
public class KeptBillDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : getDataEntities()) {
			String billNo = entity.getDataEntity().getString("billno");
			if (billNo != null && billNo.startsWith("KEEP-")) {
				// Adding an error for an entity is what makes the host refuse that entity's
				// delete.
				addErrorMessage(entity, "kept bill");
			}
		}
	}
}
