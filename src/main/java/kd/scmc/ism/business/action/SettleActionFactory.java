/*
 * Builds ordered lists of settle steps for each settlement scenario: full settlement, redo, check,
 * validation, bill pricing, and several profit price table flows. Larger lists are made by
 * appending smaller ones. For example, full settlement is pre-match, bill generation, parameter
 * value setting, pricing, recalculation, an org price table, profit pricing limited to generated
 * bills, and then bill operation and biz-flow execution. Every call creates new step instances, so
 * two lists never share step objects or the contexts set on them.
 */
package kd.scmc.ism.business.action;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ism.business.action.impl.BillOperExecuteAction;
import kd.scmc.ism.business.action.impl.BillOperRedoAction;
import kd.scmc.ism.business.action.impl.BizFlowExecuteAction;
import kd.scmc.ism.business.action.impl.GenerateOrgPriceTableAction;
import kd.scmc.ism.business.action.impl.GenerateSettleBillAction;
import kd.scmc.ism.business.action.impl.GeneratedBillRecalAction;
import kd.scmc.ism.business.action.impl.check.SettleJudgeCheckAction;
import kd.scmc.ism.business.action.impl.match.BuildSelfCoupleBillAction;
import kd.scmc.ism.business.action.impl.match.BuildSrcBillModelAction;
import kd.scmc.ism.business.action.impl.match.DynaObjJudgeMatchAction;
import kd.scmc.ism.business.action.impl.match.JudgeAndBizDirectAction;
import kd.scmc.ism.business.action.impl.match.RelationMatchAction;
import kd.scmc.ism.business.action.impl.param.SettleParamMatchAction;
import kd.scmc.ism.business.action.impl.param.SettleParamValueSetAction;
import kd.scmc.ism.business.action.impl.pricing.CoupleBillPricingAction;
import kd.scmc.ism.business.action.impl.pricing.PathPricingAction;
import kd.scmc.ism.business.action.impl.pricing.PriceRuleMatchAction;
import kd.scmc.ism.business.action.impl.pricing.PricingValueWriteBackAction;
import kd.scmc.ism.business.action.impl.pricing.RedBillPricingAction;
import kd.scmc.ism.business.action.impl.pricing.SettlePricingAction;
import kd.scmc.ism.business.action.impl.pricing.ValueWriteBackAction;
import kd.scmc.ism.business.action.impl.profit.BuildProfitBillModelAction;
import kd.scmc.ism.business.action.impl.profit.CoupleProfitPriceAction;
import kd.scmc.ism.business.action.impl.profit.GenerateProfitPriceTableAction;
import kd.scmc.ism.business.action.impl.profit.ProfitJudgeMatchAction;
import kd.scmc.ism.business.action.impl.profit.ProfitPricingAction;
import kd.scmc.ism.business.action.impl.profit.ProfitRePricingAction;
import kd.scmc.ism.business.action.impl.profit.ProfitRuleMatchAction;
import kd.scmc.ism.business.action.impl.profit.ProfitSettleCalcAction;
import kd.scmc.ism.business.action.impl.profit.SaveProfitPriceTableAction;
import kd.scmc.ism.business.action.impl.vali.SettleJudgeAction;
import kd.scmc.ism.business.action.impl.vali.ValidateSettleAction;

public class SettleActionFactory {

    /**
     * 关联关系匹配前置的操作
     * 
     * @return
     */
    public static List<AbstractSettleAction> buildPreMatchActions() {
        // Four steps: judging and direction, building the source bill model, relation matching,
        // then settle parameter matching. The capacity of 16 is only a sizing hint; lists longer
        // than that still grow.
        List<AbstractSettleAction> actions = new ArrayList<>(16);
        actions.add(new JudgeAndBizDirectAction());
        actions.add(new BuildSrcBillModelAction());
        actions.add(new RelationMatchAction());
        actions.add(new SettleParamMatchAction());
        return actions;
    }

    /**
     * 构建定价actions
     * 
     * @return
     */
    public static List<AbstractSettleAction> getPriceActions() {
        // Six steps: couple-bill and red-bill pricing come before price rule matching and settle
        // pricing, then value write-back and path pricing.
        List<AbstractSettleAction> actions = new ArrayList<>(16);
        actions.add(new CoupleBillPricingAction());
        actions.add(new RedBillPricingAction());
        actions.add(new PriceRuleMatchAction());
        actions.add(new SettlePricingAction());
        actions.add(new ValueWriteBackAction());
        actions.add(new PathPricingAction());
        return actions;
    }

    /**
     * 生单与计价
     * 
     * @return
     */
    public static List<AbstractSettleAction> getGenAndPriceActions() {

        List<AbstractSettleAction> actions = new ArrayList<>(16);
        // Yields 4 pre-match steps, then 2 generation steps, then the 6 pricing steps, for 12
        // steps in total.
        actions.addAll(buildPreMatchActions());
        /*
         * 组织间结算单生成处理
         */
        actions.add(new GenerateSettleBillAction());
        actions.add(new SettleParamValueSetAction());
        /*
         * 单据单价(含税)/金额，即期单据计价，对应行计价，回写
         */
        actions.addAll(getPriceActions());
        return actions;
    }

    /**
     * 构建组织间结算的actions
     * 
     * @return
     */
    public static List<AbstractSettleAction> buildSettleActions() {

        List<AbstractSettleAction> actions = new ArrayList<>(16);
        // Starts from the 12 generate-and-price steps, then adds 2 more, then 6 profit steps, then
        // 2 execution steps, for 22 in all. This exceeds the initial capacity of 16, and the
        // ArrayList grows to fit.
        actions.addAll(getGenAndPriceActions());

        /*
         * 生成单据重算
         */
        actions.add(new GeneratedBillRecalAction());
        /*
         * 构建组织间价格表
         */
        actions.add(new GenerateOrgPriceTableAction());
        // The "onlyGeneratedBill" type reaches only BuildProfitBillModelAction; the other profit
        // steps are the same as in every profit list.
        actions.addAll(buildProfitPricingActions("onlyGeneratedBill"));
        actions.add(new BillOperExecuteAction());
        actions.add(new BizFlowExecuteAction());
        return actions;
    }

    /**
     * Redo replaces the full pipeline with just a bill operation redo step followed by the same
     * biz-flow execution step used in settlement.
     */
    public static List<AbstractSettleAction> buildRedoActions() {

        List<AbstractSettleAction> actions = new ArrayList<>(16);
        actions.add(new BillOperRedoAction());
        actions.add(new BizFlowExecuteAction());
        return actions;

    }

    /**
     * Two steps: a settle judge check, then the same relation matching step used before
     * generation.
     */
    public static List<AbstractSettleAction> buildCheckSettleActions() {
        List<AbstractSettleAction> actions = new ArrayList<>(3);
        actions.add(new SettleJudgeCheckAction());
        actions.add(new RelationMatchAction());
        return actions;
    }

    /**
     * Reuses the source bill model step between the judge step and the validation step.
     */
    public static List<AbstractSettleAction> buildValidateSettleActions() {
        List<AbstractSettleAction> actions = new ArrayList<>(3);
        actions.add(new SettleJudgeAction());
        actions.add(new BuildSrcBillModelAction());
        actions.add(new ValidateSettleAction());
        return actions;
    }

    public static List<AbstractSettleAction> buildBillPricingActions() {
        List<AbstractSettleAction> actions = new ArrayList<>(16);
        // Six steps: dynamic-object judge matching and self couple-bill building, then the four
        // steps from buildPricingActions.
        actions.add(new DynaObjJudgeMatchAction());
        actions.add(new BuildSelfCoupleBillAction());
        actions.addAll(buildPricingActions());
        return actions;
    }

    public static List<AbstractSettleAction> buildPricingActions() {
        List<AbstractSettleAction> actions = new ArrayList<>(16);
        // Differs from getPriceActions: it has no couple-bill, red-bill or path pricing, writes
        // back with PricingValueWriteBackAction, and ends with generated bill recalculation.
        actions.add(new PriceRuleMatchAction());
        actions.add(new SettlePricingAction());
        actions.add(new PricingValueWriteBackAction());
        actions.add(new GeneratedBillRecalAction());
        return actions;
    }

    /**
     * 内部交易价格表的构建计算actions
     * 
     * @return
     */
    public static List<AbstractSettleAction> buildProfitActions() {

        // Appends to the list returned by the private builder; this is possible because that
        // builder returns a new ArrayList on every call.
        List<AbstractSettleAction> actions = buildProfitPricingActions();
        actions.add(new SaveProfitPriceTableAction());
        return actions;
    }

    public static List<AbstractSettleAction> buildNoLogistProfitActions() {

        // Has the same seven steps as buildProfitActions, except the bill model step gets type
        // "onlyNoLogistBill" instead of "anyBill".
        List<AbstractSettleAction> actions = new ArrayList<>(16);
        actions.add(new ProfitJudgeMatchAction());
        actions.add(new BuildProfitBillModelAction("onlyNoLogistBill"));
        actions.add(new CoupleProfitPriceAction());
        actions.add(new ProfitRuleMatchAction());
        actions.add(new ProfitPricingAction());
        actions.add(new GenerateProfitPriceTableAction());
        actions.add(new SaveProfitPriceTableAction());
        return actions;
    }

    /**
     * Defaults the bill model type to "anyBill", used by buildProfitActions.
     */
    private static List<AbstractSettleAction> buildProfitPricingActions() {
        return buildProfitPricingActions("anyBill");
    }

    private static List<AbstractSettleAction> buildProfitPricingActions(String type) {
        List<AbstractSettleAction> actions = new ArrayList<>(16);
        actions.add(new ProfitJudgeMatchAction());
        actions.add(new BuildProfitBillModelAction(type));
        actions.add(new CoupleProfitPriceAction());
        actions.add(new ProfitRuleMatchAction());
        actions.add(new ProfitPricingAction());
        actions.add(new GenerateProfitPriceTableAction());
        return actions;
    }

    public static List<AbstractSettleAction> buildProfitPreMatchActions() {
        // Only judging, model building and rule matching; no pricing, table generation or saving
        // follows. It uses the no-argument BuildProfitBillModelAction constructor.
        List<AbstractSettleAction> actions = new ArrayList<>(16);
        actions.add(new ProfitJudgeMatchAction());
        actions.add(new BuildProfitBillModelAction());
        actions.add(new ProfitRuleMatchAction());
        return actions;
    }

    public static List<AbstractSettleAction> buildProfitRePricingActions() {
        // Begins at rule matching, with no judge or bill model step before it, then re-prices and
        // runs the settle calculation.
        List<AbstractSettleAction> actions = new ArrayList<>(3);
        actions.add(new ProfitRuleMatchAction());
        actions.add(new ProfitRePricingAction());
        actions.add(new ProfitSettleCalcAction());
        return actions;
    }
}
