/*
 * Chooses exchange-rate date strategies for a profit bill. Three codes share
 * BillFieldExrateDateProfitPricing, each bound to a different date field of the bill, and the
 * system-date code gets its own strategy. getLevels returns the codes selected in the price rule's
 * exratesrc field.
 */
package kd.scmc.ism.common.model.level.profit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.consts.enums.ExrateSrcEnum;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricing.profit.exratedate.BillFieldExrateDateProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.exratedate.SysExrateDateProfitPricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

public class ExrateProfitSrcLevelModel extends AbstractProfitBillLevelModel {

	public ExrateProfitSrcLevelModel(ISMServiceContext serviceContext) {
		this.getPricings().put(ExrateSrcEnum.BIZDATE_N.getValue(), new BillFieldExrateDateProfitPricing(serviceContext, "biztime"));
		this.getPricings().put(ExrateSrcEnum.BILLDATE_N.getValue(), new BillFieldExrateDateProfitPricing(serviceContext, "createtime"));
		this.getPricings().put(ExrateSrcEnum.SYSDATE_N.getValue(), new SysExrateDateProfitPricing(serviceContext));
		this.getPricings().put(ExrateSrcEnum.EXRATEDATE_N.getValue(), new BillFieldExrateDateProfitPricing(serviceContext, "exratedate"));
	}

	@Override
	protected String[] getLevels(ProfitBillModel model) {
		// Despite the local name, this is the bill-level price rule, not a rule entry.
		DynamicObject priceRuleEntry = model.getPriceRuleObj();
		String settleSource = priceRuleEntry.getString("exratesrc");
		return DynamicObjectUtil.parseMultiSelectText(settleSource);
	}

}
