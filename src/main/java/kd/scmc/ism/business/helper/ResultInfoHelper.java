/*
 * Builds the plain maps that service interfaces return. A success result carries only the success
 * flag, and a failure result adds the message as given, even when it is null. Each call returns a
 * new mutable HashMap that the caller may extend.
 */
package kd.scmc.ism.business.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务接口返回结果构建助手类
 */
public class ResultInfoHelper {

	/**
	 * 是否成功
	 */
	public static final String SUCCESS = "success";

	/**
	 * 提示信息
	 */
	public static final String MESSAGE = "message";

	private ResultInfoHelper() {
	}

	/**
	 * 成功结果：{success: true}
	 */
	public static Map<String, Object> buildSuccessResult() {
		Map<String, Object> result = new HashMap<>(4);
		result.put(SUCCESS, Boolean.TRUE);
		return result;
	}

	/**
	 * 失败结果：{success: false, message: 失败原因}
	 */
	public static Map<String, Object> buildFailResult(String message) {
		Map<String, Object> result = new HashMap<>(4);
		result.put(SUCCESS, Boolean.FALSE);
		result.put(MESSAGE, message);
		return result;
	}
}
