/*
 * Replaces the tax rate in each entry's settlement pricing info with the full tax-rate object,
 * looked up by the id the pricing info already holds.
 */
package kd.scmc.ism.business.action.impl.pricing.re;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.action.impl.pricing.AbstractPricingAction;
import kd.scmc.ism.common.model.mapper.DynamicObjectCacheMapper;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;

public class AfterRepricingAction extends AbstractPricingAction {

	@Override
	protected void doAction() {
		DynamicObjectCacheMapper doMapper = getServiceContext().getService(DynamicObjectCacheMapper.class);
		List<CoupleSettleBillsModel> cpBillModels = getReqContext().getSupDemBillInfos();
		for (CoupleSettleBillsModel billsModel : cpBillModels) {
			List<CoupleSettleBillEntriesModel> entries = billsModel.getEntries();

			for (CoupleSettleBillEntriesModel entry : entries) {
				SettlePricingInfo settlePricingInfo = entry.getSettlePricingInfo();
				// An entry with no SettlePricingInfo is left untouched. The lookup reuses the
				// DynamicObjectCacheMapper instead of querying each entry on its own.
				if (settlePricingInfo != null) {
					long taxrateId = settlePricingInfo.getTaxrateId();
					DynamicObject taxReate = doMapper.get("bd_taxrate", taxrateId);
					settlePricingInfo.setTaxRate(taxReate);
				}
			}
		}
	}
}
