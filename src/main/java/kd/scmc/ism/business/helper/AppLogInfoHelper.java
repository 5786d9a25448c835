/*
 * Builds and saves app operation logs for this app's bills. buildAppLogInfo fills one log with the
 * app id, the bill entity, the operation name, a localized description that includes the bill
 * number and id, the current time, and the user and org of the current request when there is one.
 * batchOperLog saves a list of logs in one call.
 */
package kd.scmc.ism.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 应用操作日志助手类
 */
public class AppLogInfoHelper {

	/**
	 * 组织间结算应用ID
	 */
	public static final String ISM_APP_ID = "057C+RJ/1S7U";

	/**
	 * The class holds only static methods, so it is not meant to be created.
	 */
	private AppLogInfoHelper() {
	}

	/**
	 * 构建单据的操作日志
	 * 
	 * @param opName      操作名称
	 * @param description 操作描述
	 * @param billNo      单据编号
	 * @param billId      单据ID
	 * @param billEntity  单据实体标识
	 * @return 操作日志
	 */
	public static AppLogInfo buildAppLogInfo(String opName, String description, String billNo, Long billId,
			String billEntity) {
		RequestContext ctx = RequestContext.get();
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setBizAppID(ISM_APP_ID);
		logInfo.setBizObjID(billEntity);
		logInfo.setOpName(opName);
		logInfo.setOpDescription(String.format(
				ResManager.loadKDString("单据编号：%1$s（ID：%2$s），%3$s", "AppLogInfoHelper_0", "scmc-ism-business"),
				billNo, billId, description));
		logInfo.setOpTime(new Date());
		// Outside a request there is no context, so the user and org are left unset.
		if (ctx != null) {
			logInfo.setUserID(ctx.getCurrUserId());
			logInfo.setOrgID(ctx.getOrgId());
		}
		return logInfo;
	}

	/**
	 * 批量记录操作日志
	 * 
	 * @param appLogs 操作日志
	 */
	public static void batchOperLog(List<AppLogInfo> appLogs) {
		// A null or empty list returns without calling the log service.
		if (appLogs == null || appLogs.isEmpty()) {
			return;
		}
		LogServiceHelper.addBatchLog(appLogs);
	}
}
