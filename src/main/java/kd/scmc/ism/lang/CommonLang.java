/*
 * Localized messages for general operations. Each is loaded from the scmc-ism-form resource by a
 * fixed key, and the arguments fill the numbered slots of the Chinese default text.
 */
package kd.scmc.ism.lang;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 通用提示信息
 */
public class CommonLang {

	/**
	 * 操作日志描述
	 */
	public static String executeOp(String opName) {
		return ResManager.loadKDString("执行{0}操作。", "executeOp", "scmc-ism-form", opName);
	}

	public static String dataNullOperateFaill() {
		return ResManager.loadKDString("数据为空，操作失败。", "dataNullOperateFaill", "scmc-ism-form");
	}

	/**
	 * The operation key and the result's own message fill the two slots.
	 */
	public static String callOperateFail(String operation, OperationResult result) {
		// result must not be null, since its message is read while the text is built.
		return ResManager.loadKDString("调用{0}操作失败：{1}", "callOperateFail", "scmc-ism-form", operation,
				result.getMessage());
	}

	/**
	 * Used as the message of an ErrorCode; the organization name fills {0} when the exception is
	 * raised.
	 */
	public static String orgNotInitCanNotCreateBill() {
		return ResManager.loadKDString("组织“{0}”未结束初始化，不能生成单据。", "orgNotInitCanNotCreateBill", "scmc-ism-form");
	}
}
