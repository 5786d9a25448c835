/*
 * Re-runs price-rule matching and settlement pricing for the settle-price results collected in the
 * repricing context, then records each result's outcome. doExecute marks each result's fetch entry
 * and its couple bill model for repricing and attaches the result's price rule. It then registers
 * the context's couple bill models in a new request context, runs executePricing, force-writes the
 * models back and passes the "price" log handler to writePricingResults. writePricingResults turns
 * each entry's pricing info into success or failure, copies the tax rate onto paired entries when
 * needed and stores the matched rule on the source group.
 */
package kd.scmc.ism.business.repricing.pipeline.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.action.impl.pricing.re.AfterRepricingAction;
import kd.scmc.ism.business.action.impl.pricing.re.PathRePricingAction;
import kd.scmc.ism.business.action.impl.pricing.re.PriceRuleReMatchAction;
import kd.scmc.ism.business.action.impl.pricing.re.ReValueWriteBackAction;
import kd.scmc.ism.business.action.impl.pricing.re.SettleRePricingAction;
import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.business.repricing.entity.RePricingPairEntry;
import kd.scmc.ism.business.repricing.entity.RePricingResult;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingTypeLogHandler;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;

/**
 * 组织间业务重新定价步骤 - 执行定价规则
 */
public class RePricingPriceRuleStep extends AbstractRePricingStep {

	@Override
	protected void doExecute() {
		List<RePricingResult> settlePriceResults = this.context.getSettlePriceResults();
		// With no results there is nothing to reprice, so no request context is built and no
		// action runs.
		if (settlePriceResults.isEmpty()) {
			return;
		}
		ISMRequestContext requestContext = ISMRequestContext.create();
		// The settle log entries already collected in the context are copied into the new request
		// context before any action runs.
		requestContext.getAllLogs().putAll(this.context.getSettleLogEntries());
		// 重新定价标识
		for (RePricingResult result : settlePriceResults) {
			CoupleSettleBillEntriesModel cpEntry = result.getPricingFetchModel();
			if (cpEntry == null) {
				// A result without a fetch model fails with an empty reason here, and
				// writePricingResults skips it.
				result.fail("");
				continue;
			}
			// 重新定价标识
			cpEntry.setNeedReprice(true);
			CoupleSettleBillsModel cpModel = cpEntry.getBillModel();
			// If this price rule is null, writePricingResults later fails the result as "no price
			// rule executed".
			cpModel.setPriceRuleObj(result.getPriceRule());
			// 重新定价标识
			cpModel.setNeedReprice(true);
		}
		Map<String, CoupleSettleBillsModel> coupleBillModels = this.context.getCoupleBillModels();
		// Every couple bill model in the context is registered, not just those reached through the
		// results loop above.
		for (CoupleSettleBillsModel billsModel : coupleBillModels.values()) {
			requestContext.addSupDemBillInfo(billsModel);
		}
		// 执行重新定价功能
		executePricing(requestContext);
		for (CoupleSettleBillsModel billModel : coupleBillModels.values()) {
			// Model values are written to the bills after all actions finish and before any result
			// is judged.
			billModel.writeToBillForce();
		}
		// The log infos of the "price" type handler, keyed by business bill ID, supply the failure
		// text for entries that end with no pricing info.
		PricingTypeLogHandler logHandler = requestContext.getPricingLogHandler().getTypeLogHandler("price");
		writePricingResults(settlePriceResults, logHandler);
	}

	/**
	 * Checks run in order: missing rule, missing rule entry, then the pricing info. The first two
	 * checks skip the rule write-back at the end of the loop.
	 */
	private void writePricingResults(List<RePricingResult> results, PricingTypeLogHandler logHandler) {
		// <业务单ID，日志信息>
		Map<Long, List<String>> logInfos = logHandler.getLogInfos();
		for (RePricingResult result : results) {
			CoupleSettleBillEntriesModel cpEntry = result.getPricingFetchModel();
			if (cpEntry == null) {
				continue;
			}
			BillEntryPairGroup source = result.getSource();
			// 定价规则实体行
			DynamicObject priceRuleEntryObj = cpEntry.getPriceRuleEntryObj();
			if (cpEntry.getBillModel().getPriceRuleObj() == null) {
				// 没有找到定价规则
				result.fail(PricingLang.unExecutePriceRule());
				continue;
			}
			if (priceRuleEntryObj == null) {
				// 找到定价规则但是没有找到定价规则条目
				result.fail(PricingLang.unExecutePriceRuleEntry());
				continue;
			}
			PricingInfo pricingInfo = cpEntry.getPricingInfo();
			SettlePricingInfo settlePricingInfo = cpEntry.getSettlePricingInfo();
			if (pricingInfo != null) {
				// "acp" is the actual-cost-price source, and such entries always fail repricing
				// even if pricing succeeded.
				if ("acp".equals(pricingInfo.getSettleSource())) {
					result.fail(ResManager.loadKDString("匹配取价来源为实际成本价，不能重新取价。",
							"ActualCostPriceNotAllowReprice", "scmc-ism-form", new Object[0]), pricingInfo, settlePricingInfo);
				} else if (!settlePricingInfo.isSuccess()) {
					// 取价结果为失败，则记录失败
					result.fail(settlePricingInfo.getFailReason(), pricingInfo, settlePricingInfo);
				} else {
					result.success(pricingInfo, cpEntry.getSettlePricingInfo());
					// 不是源自同一张单据时，将税率回写到各分录
					if (!source.isSameSrcBill()) {
						// A missing tax rate object writes a null taxrateid and a taxrate of zero
						// to every paired entry.
						DynamicObject taxRateObj = (DynamicObject) cpEntry.getValue("taxrateid");
						BigDecimal taxRate = BigDecimal.ZERO;
						if (taxRateObj != null) {
							taxRate = taxRateObj.getBigDecimal("taxrate");
						}

						List<SettleBillEntryModel> entryModels = new ArrayList<>(16);
						Map<String, RePricingPairEntry> modelMap = result.getCoupleEntryModelMap();
						// Both the supply-side and the demand-side entry model of each pair are
						// collected, and null sides are skipped below.
						for (RePricingPairEntry rePricingPairEntry : modelMap.values()) {
							entryModels.add(rePricingPairEntry.getSupEntryModel());
							entryModels.add(rePricingPairEntry.getDemEntryModel());
						}

						for (SettleBillEntryModel model : entryModels) {
							if (model != null) {
								model.setValue("taxrateid", taxRateObj);
								model.setValue("taxrate", taxRate);
								model.valueWriteBack();
							}
						}
					}
				}
			} else {
				// With no pricing info, the reason is the entry's log lines joined with ";", for
				// example ["a","b"] gives "a;b".
				List<String> failInfos = logInfos.get(cpEntry.getId());
				result.fail(String.join(";", failInfos), pricingInfo,
                        settlePricingInfo);
			}
			// The rule header is the parent of the matched rule entry, and it is stored for
			// success and failure alike.
			DynamicObject priceRuleObj = (DynamicObject) priceRuleEntryObj.getParent();
			source.setMatchedPriceRule(priceRuleObj, priceRuleEntryObj);
		}

	}

	public void executePricing(ISMRequestContext requestContext) {
		ISMServiceContext serviceContext = ISMServiceContext.build();
		serviceContext.setMapCfg(this.context.getMapCfg());
		// The repricing custom parameter is set on the shared request context before any action
		// runs.
		requestContext.putCustomParam("repricing", true);
		List<AbstractSettleAction> actions = new ArrayList<>(16);
		actions.add(new PriceRuleReMatchAction());
		actions.add(new SettleRePricingAction());
		actions.add(new ReValueWriteBackAction());
		actions.add(new PathRePricingAction());
		actions.add(new AfterRepricingAction());
		// All five actions share one request context and one service context. They run strictly in
		// list order: rule re-match, settle repricing, value write-back, path repricing, then
		// after-repricing.
		for (AbstractSettleAction action : actions) {
			action.setReqContext(requestContext);
			action.setServiceContext(serviceContext);
			action.action();
		}
	}

}
