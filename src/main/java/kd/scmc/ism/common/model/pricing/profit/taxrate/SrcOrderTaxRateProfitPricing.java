/*
 * Takes each profit bill entry's tax rate from the sales order entry referenced by its main bill
 * entity, bill id and entry id. The order entry is found through the bill assistant of the service
 * context. A lookup exception or an empty tax rate on the order entry is logged as a failure, and
 * the entry is skipped. Otherwise the order's tax rate object goes to the base step, which stores
 * its primary key and logs the success.
 */
package kd.scmc.ism.common.model.pricing.profit.taxrate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.assist.MainBillAssistant;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.PricingCheckUtils;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;

/**
 * @Description 从来源销售订单取税率
 */
public class SrcOrderTaxRateProfitPricing extends AbstractTaxRateProfitPricing {

	public SrcOrderTaxRateProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillEntryModel> models,
			ISMRequestContext context) {
		Set<Long> ids = new HashSet<>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		MainBillAssistant billAssistant = this.getServiceContext().getBillAssistant();

		for (ProfitBillEntryModel model : models) {
			long uniqueId = model.getUniqueId();
			String mainbillentity = (String) model.getValue("mainbillentity");
			Long mianbillId = (Long) model.getValue("mainbillid");
			Long mianEntryId = (Long) model.getValue("mainbillentryid");
			SettleBillEntryModel sourceOrderEntry = null;
			try {
				// Any exception here, such as no matching order entry, becomes a failure log
				// carrying the exception message, so the rest of the batch still runs.
				sourceOrderEntry = PricingCheckUtils.getSourceOrderEntry(billAssistant, mainbillentity, mianbillId,
						mianEntryId);
			} catch (Exception e) {
				// model未找到销售订单分录
				logFailInfo(logHandler, uniqueId, pricingkey, e.getMessage());
				continue;
			}

			// Unlike the source-bill strategy, the order's tax rate is read as an object and not
			// as an id, so it goes to the DynamicObject overload.
			DynamicObject orderTaxRate = (DynamicObject) sourceOrderEntry.getValue("taxrateid");
			if (orderTaxRate == null) {
				// 销售订单单据税率字段值为空
				String failReason = ResManager.loadKDString("来源订单单据税率字段值为空。", "SrcOrderTaxrateIsNull",
						"scmc-ism-form", new Object[] {});
				logFailInfo(logHandler, uniqueId, pricingkey, failReason);
				continue;
			}

			setTaxRateAndLog(orderTaxRate, model, logHandler, pricingkey);

			ids.add(uniqueId);
		}
		return ids;
	}

}
