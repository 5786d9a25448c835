/*
 * Takes each profit bill's settlement currency from the settlecy field of its source business
 * bill. A model fails, with its own logged reason, when its bill entity type has no settlecy field
 * configured or when the field's value is null or 0. Otherwise the value is written and logged,
 * and the model's unique id is returned.
 */
package kd.scmc.ism.common.model.pricing.profit.currency;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 报价结算币与业务单据结算币一致
 *
 */
public class SrcBizBillCurrencyProfitPricing extends AbstractCurrencyProfitPricing {

	public SrcBizBillCurrencyProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillModel> models, ISMRequestContext context) {
		Set<Long> ids = new HashSet<Long>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		for (ProfitBillModel model : models) {
			// The configuration check comes first, so settlecy is only read for entity types that
			// configure it.
			long billId = model.getUniqueId();
			// 获取具体单据的结算币
			if (!isConfigField(model.getBillEntityType(), "settlecy")) {
				String failReason = ResManager.loadKDString("来源业务单据没有配置结算币字段。", "BizBillCurrencyKeyNotConfig",
						"scmc-ism-form", new Object[0]);
				logFailInfo(logHandler, billId, pricingkey, failReason);
				continue;
			}
			Long currencyId = (Long) model.getValue("settlecy");
			if (currencyId == null || Long.compare(0L, currencyId) == 0) {
				String failReason = ResManager.loadKDString("来源业务单据结算币字段值为空。", "BizBillCurrencyIsNull",
						"scmc-ism-form", new Object[0]);
				logFailInfo(logHandler, billId, pricingkey, failReason);
				continue;
			}

			setCurrencyAndLog(currencyId, model, logHandler, pricingkey);
			ids.add(billId);
		}
		return ids;
	}
}
