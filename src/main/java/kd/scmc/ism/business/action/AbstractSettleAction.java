/*
 * Runs one step of inter-organization settlement. Callers inject a request context and a service
 * context through the setters, then call action(). action() logs the start, asks isSkipAction()
 * whether to skip, and otherwise runs the subclass's doAction() inside a trace span named after
 * the concrete class. The default skip check fires only when no request context is set, so
 * setReqContext must be called before action() for any work to happen.
 */
package kd.scmc.ism.business.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;

public abstract class AbstractSettleAction {

    public static final Log log = LogFactory.getLog(AbstractSettleAction.class);

    private ISMServiceContext serviceContext;

    private ISMRequestContext reqContext;

    /**
     * 默认仅在请求上下文为空时跳过，由子action覆写中实现针对性的跳过处理
     * 
     */
    protected boolean isSkipAction() {
        return reqContext == null;
    }

    /**
     * 带有跳过处理和跳过日志的 action 执行入口， 不允许覆写该方法。
     * 
     * 
     */
    public final void action() {

        if (log.isDebugEnabled()) {
            log.debug(String.format("执行组织间结算操作【%s】开始。", getClass().getName()));
        }

        if (isSkipAction()) {
            log.debug(String.format("跳过组织间结算操作【%s】。", getClass().getName()));
            return;
        }

        // The trace span is closed by try-with-resources even if doAction throws. The closing
        // debug log is written only when doAction returns normally.
        try ( TraceSpan trace = Tracer.create("SettleAction-" + getClass(), "action()")) {
            // 执行具体的action处理
            doAction();
            if (log.isDebugEnabled()) {
                log.debug(String.format("执行组织间结算操作【%s】结束。", getClass().getName()));
            }
        }
    }

    /**
     * 子 action 的任务执行处理
     * 
     * 
     */
    protected abstract void doAction();

    public void setReqContext(final ISMRequestContext reqContext) {
        this.reqContext = reqContext;
    }

    public void setServiceContext(final ISMServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    public ISMRequestContext getReqContext() {
        return this.reqContext;
    }

    public ISMServiceContext getServiceContext() {
        return this.serviceContext;
    }
}
