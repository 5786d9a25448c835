/*
 * Gives each profit bill entry the tax rate set on its own price rule entry. The rule's tax rate
 * object is reduced to its primary key, and the id is written through the shared base step. The
 * returned set holds the unique ids of entries that received a rate.
 */
package kd.scmc.ism.common.model.pricing.profit.taxrate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;

/**
 * @Description 获取指定的税率
 */
public class SpecifyTaxRateProfitPricing extends AbstractTaxRateProfitPricing {

	public SpecifyTaxRateProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillEntryModel> models,
			ISMRequestContext context) {

		Set<Long> ids = new HashSet<>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		for (ProfitBillEntryModel model : models) {
			long uniqueId = model.getUniqueId();

			DynamicObject priceRuleObj = model.getPriceRuleEntryObj();
			DynamicObject taxrate = priceRuleObj.getDynamicObject("taxrate");
			long taxrateId = DynamicObjectUtil.getPkValue(taxrate);

			// Zero marks a missing id here, so a rule without a tax rate ends in a failure log
			// rather than storing id 0.
			if (taxrateId == 0) {
				// 指定税率找不到税率
				String failReason = ResManager.loadKDString("取价规则没有设置税率。", "PriceRuleNotSetTaxRate",
						"scmc-ism-form", new Object[] {});
				logFailInfo(logHandler, uniqueId, pricingkey, failReason);
				continue;
			}
			setTaxRateAndLog(taxrateId, model, logHandler, pricingkey);
			ids.add(uniqueId);
		}
		return ids;
	}

}
