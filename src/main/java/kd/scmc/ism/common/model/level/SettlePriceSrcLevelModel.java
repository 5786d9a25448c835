/*
 * Configures tiered pricing of inter-organization settlement prices. It registers six price
 * components by source code and reads each model's ordered sources from the multi-select
 * "settlesource" field of its matched price rule entry. BasePriceLevelModel then tries those
 * sources in that order.
 */
package kd.scmc.ism.common.model.level;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.consts.config.IsmInterorgsettlerule;
import kd.scmc.ism.common.consts.enums.SettlePriceSrcEnum;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricing.impl.price.AbstractPathPricePricing;
import kd.scmc.ism.common.model.pricing.impl.price.ActualCostPricePricing;
import kd.scmc.ism.common.model.pricing.impl.price.CustomPlugInPricePricing;
import kd.scmc.ism.common.model.pricing.impl.price.NextPathPricing;
import kd.scmc.ism.common.model.pricing.impl.price.PreviousPathPricing;
import kd.scmc.ism.common.model.pricing.impl.price.SettleCostPricePricing;
import kd.scmc.ism.common.model.pricing.impl.price.SrcOrderPricePricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/**
 * 组织间结算价格来源分级取价：按取价规则分录的结算价来源（settlesource）顺序取价
 */
public class SettlePriceSrcLevelModel extends BasePriceLevelModel<CoupleSettleBillEntriesModel> {

	/**
	 * 注册各结算价来源的取价方式：实际成本价、被采购组织成本、对应订单、自定义插件、上游取价、下游取价
	 */
	public SettlePriceSrcLevelModel(ISMServiceContext serviceContext) {
		// Registration order in the LinkedHashMap does not decide the pricing order; each model's
		// own "settlesource" order does. The "acp" key must equal the code stored in that field
		// for actual cost pricing to be found.
		this.getPricings().put("acp", new ActualCostPricePricing(serviceContext));
		this.getPricings().put(IsmInterorgsettlerule.SETTLEORG_COST, new SettleCostPricePricing(serviceContext));
		this.getPricings().put(IsmInterorgsettlerule.CORRESPOND_ORDER, new SrcOrderPricePricing(serviceContext));
		// The plug-in component is obtained through its build factory, unlike the others, which
		// are constructed directly.
		this.getPricings().put(SettlePriceSrcEnum.PLUGIN_CUSTOM.getValue(), CustomPlugInPricePricing.build(serviceContext));
		this.getPricings().put(AbstractPathPricePricing.PRE_PRICE, new PreviousPathPricing(serviceContext));
		this.getPricings().put(AbstractPathPricePricing.NEXT_PRICE, new NextPathPricing(serviceContext));
	}

	@Override
	protected String[] getLevels(CoupleSettleBillEntriesModel model) {
		// getPriceRuleEntryObj() is dereferenced without a null check. This holds because
		// bacthProcessing only calls getLevels after isPricing has confirmed the entry is present.
		DynamicObject priceRuleEntry = model.getPriceRuleEntryObj();
		return DynamicObjectUtil.parseMultiSelectText(priceRuleEntry.getString("settlesource"));
	}

	@Override
	protected boolean isPricing(CoupleSettleBillEntriesModel model) {
		// 没有匹配到取价规则分录的配对分录不取价
		return model.getPriceRuleEntryObj() != null && model.isPricing();
	}
}
