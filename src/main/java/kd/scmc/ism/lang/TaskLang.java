/*
 * Localized refusals for triggering a bill's business flow again: one for a flow that is still
 * running and one for a flow that has finished.
 */
package kd.scmc.ism.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调度任务提示信息
 */
public class TaskLang {

	public static String bizflowIsRunning() {
		return ResManager.loadKDString("单据的业务流程正在执行中，不能重复触发。", "bizflowIsRunning", "scmc-ism-form");
	}

	public static String bizflowIsFinished() {
		return ResManager.loadKDString("单据的业务流程已执行完成，不能重复触发。", "bizflowIsFinished", "scmc-ism-form");
	}
}
