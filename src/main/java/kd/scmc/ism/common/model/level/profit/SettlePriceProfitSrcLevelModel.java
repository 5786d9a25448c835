/*
 * Chooses settle price strategies for each profit bill entry. The constructor registers seven
 * strategies, three under SettlePriceSrcEnum values and four under literal keys, all sharing one
 * service context. getLevels parses the settlesource multi-select value of the entry's price rule
 * entry into the codes the rule selects.
 */
package kd.scmc.ism.common.model.level.profit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.consts.enums.SettlePriceSrcEnum;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricing.profit.price.ActualCostPriceProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.price.CustomPluginProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.price.ProfitCostPriceProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.price.ProfitSettlePriceProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.price.SpecifyPriceProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.price.SrcBillPriceProfitPricing;
import kd.scmc.ism.common.model.pricing.profit.price.SrcOrderPriceProfitPricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;

public class SettlePriceProfitSrcLevelModel extends AbstractProfitEntryLevelModel {

	public SettlePriceProfitSrcLevelModel(ISMServiceContext serviceContext) {
		this.getPricings().put(SettlePriceSrcEnum.SRC_BILL.getValue(), new SrcBillPriceProfitPricing(serviceContext));
		this.getPricings().put(SettlePriceSrcEnum.SRC_ORDER.getValue(), new SrcOrderPriceProfitPricing(serviceContext));
		this.getPricings().put(SettlePriceSrcEnum.SPECIFY.getValue(), new SpecifyPriceProfitPricing(serviceContext));
		// From here on the keys are string literals, not enum values. A settlesource code must
		// match one exactly, and reusing a key already in the map replaces the earlier strategy.
		this.getPricings().put("acp", new ActualCostPriceProfitPricing(serviceContext));
		this.getPricings().put("cost", new ProfitCostPriceProfitPricing(serviceContext));
		this.getPricings().put("pl", new ProfitSettlePriceProfitPricing(serviceContext));
		this.getPricings().put("5", new CustomPluginProfitPricing(serviceContext));
	}

	@Override
	protected String[] getLevels(ProfitBillEntryModel model) {
		// Read without a null check; the parent's isPricing is where a missing rule entry is
		// tested.
		DynamicObject priceRuleEntry = model.getPriceRuleEntryObj();
		String settleSource = priceRuleEntry.getString("settlesource");
		return DynamicObjectUtil.parseMultiSelectText(settleSource);
	}

}
