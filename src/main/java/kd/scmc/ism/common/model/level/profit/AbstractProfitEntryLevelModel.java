/*
 * Entry-level profit level base: a profit bill entry is priced only when it has a price rule entry
 * and reports isPricing.
 */
package kd.scmc.ism.common.model.level.profit;

import kd.scmc.ism.common.model.level.BasePriceLevelModel;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;

public abstract class AbstractProfitEntryLevelModel extends BasePriceLevelModel<ProfitBillEntryModel> {

	@Override
	protected boolean isPricing(ProfitBillEntryModel model) {
		return model.getPriceRuleEntryObj() != null && model.isPricing();
	}
	
}
