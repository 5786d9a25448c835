/*
 * Runs repricing for a batch of pair groups by building one context and passing it through a fixed
 * list of steps in order. The steps build coupled bill models, classify the data, price manual,
 * actual-cost and price-rule groups, and then recalculate entry amounts. Each step's run time is
 * logged. Before the steps run, the bill field mapping is built from every bill entity id the args
 * refer to.
 */
package kd.scmc.ism.business.repricing.pipeline;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.repricing.args.BillEntryKey;
import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.business.repricing.args.PricingArgs;
import kd.scmc.ism.business.repricing.pipeline.step.CoupleBillModelBuildStep;
import kd.scmc.ism.business.repricing.pipeline.step.DataClassifyStep;
import kd.scmc.ism.business.repricing.pipeline.step.EntryAmountRecalStep;
import kd.scmc.ism.business.repricing.pipeline.step.RePricingActCostStep;
import kd.scmc.ism.business.repricing.pipeline.step.RePricingManualStep;
import kd.scmc.ism.business.repricing.pipeline.step.RePricingPriceRuleStep;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

public class RePricingExecutor {
  
	public static final Log log = LogFactory.getLog(RePricingExecutor.class);
  /**
   * 执行步骤：按列表顺序执行
   */
  private List<IRePricingStep> STEPS = Arrays.asList(
      new CoupleBillModelBuildStep(),
      new DataClassifyStep(),
      new RePricingManualStep(),
      new RePricingActCostStep(),
      new RePricingPriceRuleStep(),
      new EntryAmountRecalStep());
  
  public void execute(PricingArgs args) {
    RePricingContext context = new RePricingContext(args);
    context.setMapCfg(buildMapCfg(args));
    // Every step gets the same context, so data left there by one step is visible to the steps
    // after it.
    for (IRePricingStep step : STEPS) {
    	long start = System.currentTimeMillis();
      step.execute(context);
      log.info(String.format("重新取价流水线步骤【%s】执行完成，耗时【%d】ms。", step.getClass().getSimpleName(), System.currentTimeMillis() - start));
    }
  }

  private SettleBillMapCfg buildMapCfg(PricingArgs args) {
    // The set removes duplicates when many entries share a bill type.
    Set<String> billEntityIds = new HashSet<>();
    for (BillEntryPairGroup group : args.getPairGroups()) {
      BillEntryKey supplyEntry = group.getSupplyEntry();
      // An entry adds its own and its source bill entity ids only when a source entity id exists;
      // entries without one add nothing.
      if (supplyEntry != null && supplyEntry.getSrcBillEntityId() != null) {
        billEntityIds.add(supplyEntry.getSrcBillEntityId());
        billEntityIds.add(supplyEntry.getBillEntityId());
      }
      List<BillEntryKey> demandEntries = group.getDemandEntries();
      // Groups with no demand list are skipped after their supply entry is handled.
      if (demandEntries == null) {
        continue;
      }
      for (BillEntryKey demandEntry : demandEntries) {
        if (demandEntry.getSrcBillEntityId() != null) {
          billEntityIds.add(demandEntry.getSrcBillEntityId());
          billEntityIds.add(demandEntry.getBillEntityId());
        }
      }
    }
    return SettleBillMapCfg.build(billEntityIds);
  }

}
