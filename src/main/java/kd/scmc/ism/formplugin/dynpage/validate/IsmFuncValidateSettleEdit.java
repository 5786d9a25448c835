/*
 * Form plugin whose buttons run settlement services on the bills selected for the chosen bill
 * type: generating, deleting, validating and checking settlement bills, running profit actions, or
 * running actual-cost pricing. click reads the bill type once through getBillType and hands it to
 * the matching handler. Each handler gets the selected bills from the base class and shows the
 * outcome, mostly through showSettleOperResult.
 */
package kd.scmc.ism.formplugin.dynpage.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.business.action.SettleActionFactory;
import kd.scmc.ism.business.actprice.ActualCostPriceHelper;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.entity.actualprice.CheckResult;
import kd.scmc.ism.common.model.settlebill.SettleBillChecker;
import kd.scmc.ism.common.model.settlebill.SettleBillDeleter;
import kd.scmc.ism.common.model.settlebill.SettleBillGenerator;
import kd.scmc.ism.common.result.SettleOperResult;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.control.FormUtils;
import kd.scmc.ism.lang.FormLang;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.mservice.settlebill.SettleBillServiceImpl;

/**
 * 业务单-控制-结算验证功能
 */
public class IsmFuncValidateSettleEdit extends AbstractIsmFuncValidateFormPlugin {

	/**
	 * Records exceptions raised by actual-cost pricing.
	 */
	public static final Log log = LogFactory.getLog(IsmFuncValidateSettleEdit.class);

	@Override
	public void registerListener(EventObject e) {

		addClickListeners("generatesettle", "deletesettle", "validatesettle", "checksettle", "generateprofit",
				"generateprofitnl","acpricing");

	}

	@Override
	public void click(EventObject e) {

		super.click(e);
		// The bill type is resolved before the key is matched, so it is read on every click, even
		// for keys no case handles.
		final String key = FormUtils.getControlEventKey(e);
		final String billtype = getBillType();
		switch (key) {
		case "generatesettle":
			clickGenereateSettle(billtype);
			break;
		case "deletesettle":
			clickDeleteSettle(billtype);
			break;
		case "validatesettle":
			clickValidateSettle(billtype);
			break;
		case "checksettle":
			clickCheckSettle(billtype);
			break;
		case "generateprofit":
			clickGenereateProfit(billtype, false);
			break;
		case "generateprofitnl":
			clickGenereateProfit(billtype, true);
			break;
		case "acpricing"://核价
			clickAcutalPricing(billtype);
			break;
		default:
			break;
		}

	}

	
	private void clickAcutalPricing(String billtype) {
		// Selected bills are keyed by id with their bill numbers, so failures can be reported by
		// number.
		Map<Long, String> selectedBillIds = getSelectedBillIdNos(billtype);
		if(selectedBillIds.isEmpty()) {
			this.getView().showErrorNotification(FormLang.curBillNotExist());
			return;
		}
		try {
			CheckResult result = ActualCostPriceHelper.executePricing(billtype, selectedBillIds.keySet());
			result.getBillFailInfos();
			// Failures are listed one line per bill, as the number, a colon and the reasons joined
			// by spaces; for example, bill "B1" failing with reasons r1 and r2 gives "B1:r1 r2".
			// Any exception from pricing is logged and shown after the prefix "pricingErro:".
			Map<Long, Set<String>> failInfos = result.getBillFailInfos();
			if(!failInfos.isEmpty()) {
				StringBuilder strb = new StringBuilder();
				for (Map.Entry<Long, Set<String>> longSetEntry : failInfos.entrySet()) {
					Long billId = longSetEntry.getKey();
					String billNo = selectedBillIds.get(billId);
					String failReason = String.join(" ", longSetEntry.getValue());
					strb.append(billNo);
					strb.append(":");
					strb.append(failReason);
					strb.append("\n");
				}
				this.getView().showErrorNotification(strb.toString());
			}else {
				this.getView().showSuccessNotification("success");
			}
		}catch(Exception e) {
			log.error(e);
			this.getView().showErrorNotification("pricingErro:"+e.getMessage());
		}
	}
	
	
	private void clickDeleteSettle(String billtype) {

		List<DynamicObject> bills = getSelectedBill(billtype);
		// An empty selection returns with no notice; otherwise deletion is keyed by the selected
		// source bill ids.
		if (bills.isEmpty()) {
			return;
		}

		List<Long> billIds = new ArrayList<>(bills.size());
		for (DynamicObject bill : bills) {
			billIds.add(bill.getLong("id"));
		}
		SettleBillDeleter deleter = new SettleBillDeleter();
		SettleOperResult result = deleter.executeDeleteBySourceBills(billIds);
		showSettleOperResult(result);

	}

	private void clickGenereateSettle(String billtype) {

		List<DynamicObject> bills = getSelectedBill(billtype);
		// Ids are collected in selection order and passed with the bill type to
		// SettleBillGenerator.
		List<Long> billIds = new ArrayList<>(bills.size());
		for (DynamicObject bill : bills) {
			billIds.add(bill.getLong("id"));
		}
		SettleBillGenerator neoGenerator = new SettleBillGenerator();
		SettleOperResult result = neoGenerator.generate(billtype, billIds);
		showSettleOperResult(result);
	}

	private void clickGenereateProfit(String billtype, boolean noLogistBill) {

		List<DynamicObject> bills = getSelectedBill(billtype);
		List<Long> billIds = new ArrayList<>(bills.size());
		for (DynamicObject bill : bills) {
			billIds.add(bill.getLong("id"));
		}

		long startTime = System.currentTimeMillis();
		// Every action shares one request context and one service context, and the actions run in
		// list order. noLogistBill selects buildNoLogistProfitActions; otherwise
		// buildProfitActions is used.
		ISMRequestContext requestContext = ISMRequestContext.create(billtype, billIds);
		ISMServiceContext sbizContext = ISMServiceContext.build();

		List<AbstractSettleAction> settleActions = Collections.emptyList();
		if (noLogistBill) {
			settleActions = SettleActionFactory.buildNoLogistProfitActions();
		} else {
			settleActions = SettleActionFactory.buildProfitActions();
		}

		for (AbstractSettleAction action : settleActions) {
			action.setReqContext(requestContext);
			action.setServiceContext(sbizContext);
			action.action();
		}

		// The elapsed milliseconds cover building the contexts and running all the actions.
		this.getView().showSuccessNotification("success, cost:" + (System.currentTimeMillis() - startTime) + "ms");

	}

	private void clickValidateSettle(String billtype) {

		List<DynamicObject> bills = getSelectedBill(billtype);
		Set<Long> billIds = DynamicObjectUtil.getDynamicObjectIds(bills);

		// Validation is requested for a single bill type. The result is read under the keys
		// "settlefail" and "nosettle", and both must be present, since isEmpty is called on each
		// set.
		Map<String, Set<Long>> validateSettle = new SettleBillServiceImpl()
				.validateSettle(Collections.singletonMap(billtype, billIds));

		// Each non-empty id set becomes fail entries carrying its own message; when both sets are
		// empty, a result with no failures is shown.
		SettleOperResult result = new SettleOperResult();
		Set<Long> allFaildIds = validateSettle.get("settlefail");
		if (!allFaildIds.isEmpty()) {
			result.batchAddFailInfo(allFaildIds, ModelLang.settleFail());
		}

		Set<Long> noSettleIds = validateSettle.get("nosettle");
		if (!noSettleIds.isEmpty()) {
			result.batchAddFailInfo(noSettleIds, ModelLang.noSettle());
		}

		showSettleOperResult(result);
	}

	private void clickCheckSettle(String billtype) {

		List<DynamicObject> bills = getSelectedBill(billtype);
		SettleBillChecker checker = new SettleBillChecker();
		// The checker takes the full bill objects, not their ids.
		SettleOperResult result = checker.check(bills);

		showSettleOperResult(result);
	}

}
