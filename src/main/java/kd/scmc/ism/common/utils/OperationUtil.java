/*
 * Builds operation options for write-back calls and runs platform operations on bills, turning an
 * unsuccessful result into a KDBizException. The invoke methods reject null or empty input and
 * fall back to a fresh option when none is given. They then run the operation through
 * OperationServiceHelper and pass the result to checkIsSuccess, which gathers every validation
 * error message into the exception text.
 */
package kd.scmc.ism.common.utils;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.ism.lang.CommonLang;
import kd.sdk.annotation.SdkDeprecated;

public class OperationUtil {
	
	/**
	 * 回写操作选项
	 */
	public static OperateOption getBackCallsOption() {
		// Every write-back call sets the backwriteoff_tag, ismoperate and ishasright flags to true
		// and workflow to false, skips the virtual-bill check, and ignores interaction and
		// warnings.
		OperateOption option = OperateOption.create();
		option.setVariableValue("backwriteoff_tag", String.valueOf(true));
		option.setVariableValue("WF", String.valueOf(false));
		
		//虚拟单据
		option.setVariableValue("isIgnoreVirualBillValidate", String.valueOf(true));
		
		option.setVariableValue("ismoperate", String.valueOf(true));
		option.setVariableValue("ishasright", String.valueOf(true));
		
		// 忽略交互与警告
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("ignorewarn", String.valueOf(true));
		return option;
	}
	
	/**
	 * 回写操作选项（无锁）
	 */
	public static OperateOption getBackCallsNoMutexOption() {
		// Starts from the full write-back options and additionally sets ignoreValidation to true.
		OperateOption option = getBackCallsOption();
		option.setVariableValue("ignoreValidation", String.valueOf(true));
		return option;
	}
	
	
	/**
	 * 调用操作
	 * @param obj
	 * @param operation
	 */
	@SdkDeprecated
	public static OperationResult invokeOperation(DynamicObject obj, String operation) throws KDBizException {
		// Wraps the single object in an array and calls the two-argument array overload, which
		// passes a fresh option.
		return invokeOperation(new DynamicObject[]{obj}, operation);
	}
	
	/**
	 * 调用操作
	 * @param objs
	 * @param operation
	 * @param option
	 */
	public static OperationResult invokeOperation(DynamicObject[] objs, String operation, OperateOption option) throws KDBizException {
		if(objs == null || objs.length == 0) {
			throw new KDBizException(CommonLang.dataNullOperateFaill());
		}
		if(option == null) {
			option = OperateOption.create();
			option.setVariableValue("", "");
		}
		// The entity name comes from the first object only, so all objects are expected to share
		// one entity type.
		OperationResult result = OperationServiceHelper.executeOperate(operation, objs[0].getDataEntityType().getName(), objs, option);
		checkIsSuccess(result, operation);
		return result;
	}
	
	/**
	 * 按单据id调用操作
	 * @param entityName
	 * @param ids
	 * @param operation
	 * @param option
	 */
	public static OperationResult invokeOperationById(String entityName, Object[] ids, String operation, OperateOption option) throws KDBizException {
		if(ids == null || ids.length == 0) {
			throw new KDBizException(CommonLang.dataNullOperateFaill());
		}
		if(option == null) {
			option = OperateOption.create();
			option.setVariableValue("", "");
		}
		// The entity is named explicitly and ids are passed as they are, so no objects need to be
		// loaded beforehand.
		OperationResult result = OperationServiceHelper.executeOperate(operation, entityName, ids, option);
		checkIsSuccess(result, operation);
		return result;
	}
	
	private static void checkIsSuccess(OperationResult result, String operation) {
		if(!result.isSuccess()) {
			StringBuilder sb = new StringBuilder();
			// The message is the operation failure text, a dash, then each validation error
			// message followed by a comma; e.g. errors A and B give the failure text, " - A,B,".
			sb.append(CommonLang.callOperateFail(operation, result));
			sb.append(" - ");
			List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
			for (ValidateResult validation : validResultList) {
				List<OperateErrorInfo> allErrorInfo = validation.getAllErrorInfo();
				for (OperateErrorInfo info : allErrorInfo) {
					sb.append(info.getMessage());
					sb.append(',');
				}
			}
			throw new KDBizException(sb.toString());
		}
	}
	
	public static OperationResult invokeOperation(DynamicObject[] objs, String operation) throws KDBizException {
		// Never passes null, so the three-argument overload does not take its default-option
		// branch.
		return invokeOperation(objs, operation, OperateOption.create());
	}
}
