/*
 * Base for price-difference settlement actions: an action is skipped when the parent rule says so
 * or the request context holds no profit bill models.
 */
package kd.scmc.ism.business.action.impl.profit;

import java.util.Map;

import kd.scmc.ism.business.action.AbstractSettleAction;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 差价结算 基础行为
 *
 */
public abstract class AbstractProfitSettleAction extends AbstractSettleAction {

	@Override
	protected boolean isSkipAction() {
		return super.isSkipAction() || this.getProfitBillModels().isEmpty();
	}
	
	/**
	 * Returns the request context's own map, keyed by string, so subclasses read and change shared
	 * state.
	 */
	protected Map<String, ProfitBillModel> getProfitBillModels() {
		return this.getReqContext().getProfitBillModels();
	}
}
