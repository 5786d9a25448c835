/*
 * Marks each request that has not failed in the context as successful; requests that already
 * failed are left unchanged.
 */
package kd.scmc.ism.business.billgenerate.oper.impl;

import java.util.List;

import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;

public class MarkSuccessProcess extends AbstractGenProcess {
    @Override
    protected void execute(SettleGenContext context) {
        List<SettleBillConvertArgs> unFailArgs = context.getUnFailArgs();
        for (SettleBillConvertArgs args : unFailArgs) {
            args.setSuccess();
        }
    }
}
