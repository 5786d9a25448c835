/*
 * One stage of the repricing pipeline, working on the shared context.
 */
package kd.scmc.ism.business.repricing.pipeline;

public interface IRePricingStep {

  void execute(RePricingContext context);

}
