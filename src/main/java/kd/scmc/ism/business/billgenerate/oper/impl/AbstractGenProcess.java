/*
 * Template for the generation steps. doExecute is final and runs the subclass's execute only when
 * isSkip returns false.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.billgenerate.oper.IGenProcess;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;

public abstract class AbstractGenProcess implements IGenProcess {

    public static final Log log = LogFactory.getLog(AbstractGenProcess.class);

    @Override
    public final void doExecute(SettleGenContext context) {
        if (isSkip(context)) {
            return;
        }
        execute(context);
    }

    /**
     * By default a step is skipped when every argument has failed, or when there are none.
     */
    protected boolean isSkip(SettleGenContext context){
        return context.getUnFailArgs().isEmpty();
    }

    protected abstract void execute(SettleGenContext context);
}
