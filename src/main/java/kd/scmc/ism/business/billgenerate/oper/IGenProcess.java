/*
 * Contract for one step of settlement bill generation, run against a shared context.
 */
package kd.scmc.ism.business.billgenerate.oper;

public interface IGenProcess {

    void doExecute(SettleGenContext context);
}
