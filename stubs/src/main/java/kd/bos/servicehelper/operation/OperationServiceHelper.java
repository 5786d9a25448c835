// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.Bindings;
import kd.bos.stub.Store;

/**
 * Runs an operation on records of an entity: the op plug-ins and validators bound to the entity
 * operation, in the host's order, around the store's change (save, delete, bill status, enable).
 * Validation errors stop the operation; an exception from a plug-in fails it with its message.
 */
public class OperationServiceHelper {

	private static final Log log = LogFactory.getLog(OperationServiceHelper.class);

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids) {
		return executeOperate(operationKey, entityNumber, ids, OperateOption.create());
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
		List<DynamicObject> objs = new ArrayList<>(ids.length);
		List<Object> missing = new ArrayList<>();
		for (Object id : ids) {
			DynamicObject obj = Store.load(entityNumber, id);
			if (obj == null) {
				missing.add(id);
			} else {
				objs.add(obj);
			}
		}
		if (!missing.isEmpty()) {
			OperationResult result = new OperationResult();
			ValidateResult notExist = new ValidateResult();
			for (Object id : missing) {
				notExist.addErrorInfo(new OperateErrorInfo("dataNotExist", "数据不存在：" + entityNumber + " " + id, id));
			}
			result.getValidateResult().addValidateError(notExist);
			result.setMessage("数据不存在");
			return result;
		}
		return executeOperate(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
		return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String className : Bindings.opPlugins(entityNumber, operationKey)) {
			AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Bindings.newInstance(className);
			plugin.setOperationKey(operationKey);
			plugin.setOption(option);
			plugin.setOperationResult(result);
			plugins.add(plugin);
		}
		DynamicObject[] objs = dataEntities;
		try {
			// Fields that plug-ins add here are ignored, because objects come whole from the
			// store, while the host loads only the prepared fields.
			PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.onPreparePropertys(prepare);
			}
			AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(objs);
			for (String className : Bindings.validators(entityNumber, operationKey)) {
				addValidators.addValidator((AbstractValidator) Bindings.newInstance(className));
			}
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.onAddValidators(addValidators);
			}
			if (!validate(addValidators.getValidators(), entityNumber, operationKey, option, objs, result)) {
				result.setMessage("校验未通过");
				return result;
			}
			BeforeOperationArgs before = new BeforeOperationArgs(operationKey, objs);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beforeExecuteOperationTransaction(before);
			}
			if (before.isCancel()) {
				return result;
			}
			objs = before.getDataEntities();
			BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, objs);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beginOperationTransaction(begin);
			}
			// No transaction surrounds this step, so if a later plug-in throws, the store keeps
			// the change, while the host rolls the operation back.
			apply(operationKey, entityNumber, objs);
			EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, objs);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.endOperationTransaction(end);
			}
			AfterOperationArgs after = new AfterOperationArgs(operationKey, objs);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.afterExecuteOperationTransaction(after);
			}
			for (DynamicObject obj : objs) {
				result.getSuccessPkIds().add(obj.getPkValue());
			}
			result.setSuccess(true);
		} catch (RuntimeException e) {
			log.error("operation " + operationKey + " on " + entityNumber + " failed", e);
			result.setSuccess(false);
			result.setMessage(e.getMessage());
		}
		return result;
	}

	private static boolean validate(List<AbstractValidator> validators, String entityNumber, String operationKey,
			OperateOption option, DynamicObject[] objs, OperationResult result) {
		ExtendedDataEntity[] extended = new ExtendedDataEntity[objs.length];
		for (int i = 0; i < objs.length; i++) {
			extended[i] = new ExtendedDataEntity(objs[i], i, 0);
		}
		boolean ok = true;
		for (AbstractValidator validator : validators) {
			validator.setEntityKey(entityNumber);
			validator.setOperateKey(operationKey);
			validator.setOption(option);
			validator.setDataEntities(extended);
			validator.validate();
			if (!validator.getValidateResult().isSuccess()) {
				validator.getValidateResult().setValidatorKey(validator.getClass().getSimpleName());
				result.getValidateResult().addValidateError(validator.getValidateResult());
				ok = false;
			}
		}
		return ok;
	}

	/** The store's part of the standard operations; other operations change nothing here. */
	private static void apply(String operationKey, String entityNumber, DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			switch (operationKey) {
			case "save":
				if (obj.getDataEntityType().getProperty("billstatus") != null && isEmpty(obj.get("billstatus"))) {
					obj.set("billstatus", "A");
				}
				Store.save(obj);
				break;
			case "submit":
				saveStatus(obj, "B");
				break;
			case "unsubmit":
				saveStatus(obj, "A");
				break;
			case "audit":
				saveStatus(obj, "C");
				break;
			case "unaudit":
				saveStatus(obj, "B");
				break;
			case "enable":
				saveEnable(obj, true);
				break;
			case "disable":
				saveEnable(obj, false);
				break;
			case "delete":
				Store.delete(entityNumber, obj.getPkValue());
				break;
			default:
				break;
			}
		}
	}

	private static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}

	private static void saveStatus(DynamicObject obj, String status) {
		obj.set("billstatus", status);
		Store.save(obj);
	}

	private static void saveEnable(DynamicObject obj, boolean enable) {
		IDataEntityProperty prop = obj.getDataEntityType().getProperty("enable");
		Object current = obj.get("enable");
		if ((prop != null && prop.getPropertyType() == String.class) || current instanceof String) {
			obj.set("enable", enable ? "1" : "0");
		} else {
			obj.set("enable", enable);
		}
		Store.save(obj);
	}
}
