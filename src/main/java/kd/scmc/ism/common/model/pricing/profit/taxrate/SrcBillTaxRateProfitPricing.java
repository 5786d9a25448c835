/*
 * Takes each profit bill entry's tax rate from the tax rate field of its own source business bill.
 * An entry fails when its bill entity type has no "taxrateid" field configured, or when that
 * field's value is empty according to CommonUtils.idIsNull. Failures are logged under the
 * "taxrate" type straight through the log handler, and successful entries get the id written and
 * their unique ids returned.
 */
package kd.scmc.ism.common.model.pricing.profit.taxrate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;

/**
 * @Description 从来源单据取税率
 */
public class SrcBillTaxRateProfitPricing extends AbstractTaxRateProfitPricing {

	public SrcBillTaxRateProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillEntryModel> models,
			ISMRequestContext context) {
		Set<Long> ids = new HashSet<>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();

		for (ProfitBillEntryModel model : models) {
			long uniqueId = model.getUniqueId();
			// Checked before the value is read, so a missing field mapping is reported apart from
			// an empty value.
			if (!isConfigField(model.getBillEntityType(), "taxrateid")) {
				// 来源单据没有配置税率字段
				String failReason = ResManager.loadKDString("来源业务单据没有配置税率字段。", "BizBillTaxRateKeyNotConfig",
						"scmc-ism-form", new Object[] {});
				logHandler.logFailInfo("taxrate", uniqueId, pricingkey, failReason);
				continue;
			}
			Long taxRateId = (Long) model.getValue("taxrateid");
			if (CommonUtils.idIsNull(taxRateId)) {
				// 来源单据税率字段值为空
				String failReason = ResManager.loadKDString("来源业务单据税率字段值为空。", "BizBillTaxRateIsNull",
						"scmc-ism-form", new Object[] {});
				logHandler.logFailInfo("taxrate", uniqueId, pricingkey, failReason);
				continue;
			}
			setTaxRateAndLog(taxRateId, model, logHandler, pricingkey);
			ids.add(uniqueId);
		}
		return ids;
	}

}
