/*
 * Takes the tax rate from the source order entry. That entry is located the same way as in
 * SrcOrderPricePricing, through the main bill entity, ID and entry ID. Unlike the source-bill
 * component, it does not check a field mapping first; only a null tax rate value counts as a
 * failure.
 */
package kd.scmc.ism.common.model.pricing.impl.taxrate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.PricingCheckUtils;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;

/**
 * 组织间结算取税率：来源订单（主单据）分录上的税率
 */
public class SrcOrderTaxRatePricing extends AbstractTaxRatePricing {

	public SrcOrderTaxRatePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models,
			ISMRequestContext context) {
		Set<Long> ids = new HashSet<>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		for (CoupleSettleBillEntriesModel model : models) {
			SettleBillEntryModel sourceOrderEntry = null;
			// The bill assistant is read from the service context on every iteration, rather than
			// once before the loop.
			try {
				sourceOrderEntry = PricingCheckUtils.getSourceOrderEntry(getServiceContext().getBillAssistant(),
						(String) model.getValue("mainbillentity"), (Long) model.getValue("mainbillid"),
						model.getMainEntryId());
			} catch (Exception e) {
				// Any lookup exception is logged with its message and the model falls through to
				// the next source.
				logFailInfo(logHandler, model.getId(), pricingkey, e.getMessage());
				continue;
			}
			DynamicObject orderTaxRate = (DynamicObject) sourceOrderEntry.getValue("taxrateid");
			// Only a null reference fails here; a present object is stored by its primary key.
			if (orderTaxRate == null) {
				String failReason = ResManager.loadKDString("来源订单单据税率字段值为空。", "SrcOrderTaxrateIsNull",
						"scmc-ism-form", new Object[] {});
				logFailInfo(logHandler, model.getId(), pricingkey, failReason);
				continue;
			}
			setTaxRateAndLog(DynamicObjectUtil.getPkValue(orderTaxRate), model, logHandler, pricingkey);
			ids.add(model.getId());
		}
		return ids;
	}
}
