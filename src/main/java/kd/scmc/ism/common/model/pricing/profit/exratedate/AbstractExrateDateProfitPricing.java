/*
 * Provides the base for profit-center exchange rate date components, under pricing type
 * "p_exrate". Subclasses pick a base date, read the delay from getNDay, and shift the date with
 * getExRateDate.
 */
package kd.scmc.ism.common.model.pricing.profit.exratedate;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.pricing.impl.AbstractPricing;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 利润中心结算取汇率日期组件基类，取价类型为 "p_exrate"
 * <p>
 * 汇率日期 = 基准日期 + N 天，N 取利润中心结算规则上的推迟天数（exratedays），未配置时为 0
 * </p>
 */
public abstract class AbstractExrateDateProfitPricing extends AbstractPricing<ProfitBillModel> {

	public AbstractExrateDateProfitPricing(ISMServiceContext serviceContext) {
		super(serviceContext);
	}

	/**
	 * 推迟天数
	 */
	protected int getNDay(ProfitBillModel model) {
		// A model with no price rule gets no delay, so its base date is used unchanged.
		DynamicObject priceRule = model.getPriceRuleObj();
		if (priceRule == null) {
			return 0;
		}
		return priceRule.getInt("exratedays");
	}

	/**
	 * 基准日期推 n 天（时分秒不变）
	 */
	protected Date getExRateDate(Date date, int n) {
		// Zero returns the same Date instance without copying; any other value returns a new Date.
		if (n == 0) {
			return date;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Adding to DAY_OF_MONTH rolls over months and years. For example, Jan 30 plus 3 days
		// gives Feb 2. A negative n moves the date back.
		calendar.add(Calendar.DAY_OF_MONTH, n);
		return calendar.getTime();
	}

	@Override
	public String getPricingType() {
		return "p_exrate";
	}
}
