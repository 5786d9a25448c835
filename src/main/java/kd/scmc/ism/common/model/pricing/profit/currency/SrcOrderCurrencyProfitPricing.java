/*
 * Takes each profit bill's settlement currency from its source order. The order is found through
 * the bill's mainbillentity and mainbillid values and loaded via the shared bill assistant, and a
 * KDBizException from that lookup is logged with its message as the failure reason. An order whose
 * settlecy is null or 0 is logged as missing its currency. Otherwise the order's currency is
 * written and logged, and the model's unique id is returned.
 */
package kd.scmc.ism.common.model.pricing.profit.currency;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.assist.MainBillAssistant;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.PricingCheckUtils;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 来源订单的结算币
 *
 */
public class SrcOrderCurrencyProfitPricing extends AbstractCurrencyProfitPricing {

	public SrcOrderCurrencyProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillModel> models, ISMRequestContext context) {
		Set<Long> ids = new HashSet<Long>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		MainBillAssistant billAssistant = getServiceContext().getBillAssistant();
		for (ProfitBillModel model : models) {
			Long modelId = model.getUniqueId();
			String mainbillentity = (String) model.getValue("mainbillentity");
			Long mianbillId = (Long) model.getValue("mainbillid");
			SettleBillModel mainBillObj = null;
			try {
				// Only KDBizException is caught here, so any other exception leaves handlePricing
				// and stops the remaining models.
				mainBillObj = PricingCheckUtils.getSourceOrder(billAssistant, mainbillentity, mianbillId);
			} catch (KDBizException e) {
				logFailInfo(logHandler, modelId, pricingkey, e.getMessage());
				continue;
			}
			Long orderCurrency = (Long) mainBillObj.getValue("settlecy");
			if (orderCurrency == null || Long.compare(0L, orderCurrency) == 0) {
				String failReason = ResManager.loadKDString("请填写来源订单单据“结算币”。", "SrcOrderCurrencyIsNull",
						"scmc-ism-form", new Object[0]);
				logFailInfo(logHandler, modelId, pricingkey, failReason);
				continue;
			}
			setCurrencyAndLog(orderCurrency, model, logHandler, pricingkey);
			ids.add(modelId);
		}
		return ids;
	}

}
