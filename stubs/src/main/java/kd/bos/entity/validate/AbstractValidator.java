// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Base of operation validators. The host sets the data entities, entity and operation key, calls
 * validate() and collects the error messages added to the result.
 */
public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private String entityKey;
	private String operateKey;
	private OperateOption option;
	private final ValidateResult validateResult = new ValidateResult();

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		validateResult.addErrorInfo(new OperateErrorInfo(getClass().getSimpleName(), message,
				dataEntity == null ? null : dataEntity.getBillPkId()));
	}
}
