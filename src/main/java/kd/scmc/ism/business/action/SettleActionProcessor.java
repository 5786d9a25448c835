/*
 * Runs an ordered list of settle actions against one request. build copies the caller's list, so
 * later changes to that list do not change which actions run. Before each action() call, doProcess
 * gives the action the request context for this call and the service context held by the
 * processor. The same action objects can be used for several requests in turn, and each run works
 * on the context of the latest call.
 */
package kd.scmc.ism.business.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;

/**
 * 组织间结算行为处理器：按顺序执行结算行为列表，所有行为共享同一个请求上下文和服务上下文
 */
public class SettleActionProcessor {

	private static final Log log = LogFactory.getLog(SettleActionProcessor.class);

	private final List<AbstractSettleAction> actions;

	private final ISMServiceContext serviceContext;

	private SettleActionProcessor(List<AbstractSettleAction> actions, ISMServiceContext serviceContext) {
		// The list is copied, so adding to or removing from the caller's list after build has no
		// effect here. Passing a null list throws from the ArrayList constructor.
		this.actions = new ArrayList<>(actions);
		this.serviceContext = serviceContext;
	}

	/**
	 * 构建处理器
	 *
	 * @param actions 结算行为列表（按执行顺序）
	 * @param serviceContext 服务上下文
	 * @return 处理器
	 */
	public static SettleActionProcessor build(List<AbstractSettleAction> actions, ISMServiceContext serviceContext) {
		return new SettleActionProcessor(actions, serviceContext);
	}

	/**
	 * 对请求上下文依次执行结算行为，后执行的行为读取前面行为写入上下文的结果
	 *
	 * @param reqContext 请求上下文
	 */
	public void doProcess(ISMRequestContext reqContext) {
		log.info(String.format("组织间结算执行结算行为：%s", reqContext.getReqBillIds()));
		for (AbstractSettleAction action : actions) {
			// Both contexts are set on every call, just before action(), so an action never runs
			// with the contexts of an earlier request.
			action.setReqContext(reqContext);
			action.setServiceContext(serviceContext);
			action.action();
		}
	}
}
