/*
 * Marks each settlement entry couple that has a source business entry as priced at zero, with zero
 * tax price, currency 0 and unit 0, and returns those couple ids; couples without a source entry
 * are logged as failures and left out.
 */
package kd.scmc.ism.common.model.pricing.impl.price;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;

public class ActualCostPricePricing extends AbstractPricePricing {

	public ActualCostPricePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> entriesModels, ISMRequestContext context) {
		Set<Long> billIds = new HashSet<>(entriesModels.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		for (CoupleSettleBillEntriesModel entriesModel : entriesModels) {

			SettleBillEntryModel srcBillModel = entriesModel.getSrcBillModel();
			if (srcBillModel == null) {
				String failReason = ResManager.loadKDString("来源业务单据分录为空。", "BizBillEntryIsNull", "scmc-ism-form", new Object[0]);
				logFailInfo(logHandler, entriesModel.getId(), pricingkey, failReason);
				continue;
			}
			// The zero values go through setPriceAndLog, so the couple also receives a PricingInfo
			// and a success log like any other price.
			setPriceAndLog(BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, entriesModel, context.getPricingLogHandler(), pricingkey);
			billIds.add(entriesModel.getId());
		}
		return billIds;
	}

}
