/*
 * Bill-level profit level base: a profit bill is priced only when it has a price rule and reports
 * isPricing.
 */
package kd.scmc.ism.common.model.level.profit;

import kd.scmc.ism.common.model.level.BasePriceLevelModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

public abstract class AbstractProfitBillLevelModel extends BasePriceLevelModel<ProfitBillModel> {

	@Override
	protected boolean isPricing(ProfitBillModel model) {
		return model.getPriceRuleObj() != null && model.isPricing();
	}
	
}
