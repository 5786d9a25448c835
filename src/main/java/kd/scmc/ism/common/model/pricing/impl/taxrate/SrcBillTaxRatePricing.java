/*
 * Takes the tax rate from the model's source business bill entry. That bill must exist and must
 * map the "taxrateid" model field for its entity type, and the field's value must be present. Each
 * failure logs its own reason and leaves the model for the next source.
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
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;

/**
 * 组织间结算取税率：来源业务单据分录上的税率
 */
public class SrcBillTaxRatePricing extends AbstractTaxRatePricing {

	public SrcBillTaxRatePricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	@Override
	public Set<Long> handlePricing(String pricingkey, Collection<CoupleSettleBillEntriesModel> models,
			ISMRequestContext context) {
		Set<Long> ids = new HashSet<>(models.size());
		PricingLogHandler logHandler = context.getPricingLogHandler();
		for (CoupleSettleBillEntriesModel model : models) {
			SettleBillEntryModel srcModel = model.getSrcBillModel();
			// A missing source bill and an unmapped field share one message, since either way
			// there is no field to read.
			if (srcModel == null || !isConfigField(srcModel.getBillEntityType(), "taxrateid")) {
				String failReason = ResManager.loadKDString("来源业务单据没有配置税率字段。", "BizBillTaxRateKeyNotConfig",
						"scmc-ism-form", new Object[] {});
				logFailInfo(logHandler, model.getId(), pricingkey, failReason);
				continue;
			}
			DynamicObject taxRateObj = (DynamicObject) srcModel.getValue("taxrateid");
			// The value is checked with CommonUtils.isNull rather than a plain null test, and a
			// null result skips the model.
			if (CommonUtils.isNull(taxRateObj)) {
				String failReason = ResManager.loadKDString("来源业务单据税率字段值为空。", "BizBillTaxRateIsNull",
						"scmc-ism-form", new Object[] {});
				logFailInfo(logHandler, model.getId(), pricingkey, failReason);
				continue;
			}
			// Success stores the rate's primary key, not the object.
			setTaxRateAndLog(DynamicObjectUtil.getPkValue(taxRateObj), model, logHandler, pricingkey);
			ids.add(model.getId());
		}
		return ids;
	}
}
