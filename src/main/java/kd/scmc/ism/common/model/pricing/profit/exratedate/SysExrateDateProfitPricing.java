/*
 * Gives every profit bill an exchange-rate date derived from the current system time and the
 * bill's own getNDay count, and logs a success for each one. Because no bill can fail here, every
 * input bill id is returned.
 */
package kd.scmc.ism.common.model.pricing.profit.exratedate;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 按系统日期取汇率日期
 */
public class SysExrateDateProfitPricing extends AbstractExrateDateProfitPricing {

    public SysExrateDateProfitPricing(ISMServiceContext serviceContext) {
        super(serviceContext);
    }

    @Override
    public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillModel> models,
        ISMRequestContext context) {
        PricingLogHandler logHandler = context.getPricingLogHandler();
        // Read once before the loop, so all bills in one call share the same base time and differ
        // only by their day counts.
        Date sysDate = new Date();
        Set<Long> ids = new HashSet<>(models.size());
        for (ProfitBillModel model : models) {
            int n = getNDay(model);
            Date rateDate = getExRateDate(sysDate, n);
            model.setExRateDate(rateDate);
            ids.add(model.getUniqueId());
            // Unlike the field-based strategy, this logs the derived rate date rather than the
            // base date.
            logHandler.logSuccessInfo("p_exrate", model.getUniqueId(), pricingkey, rateDate);
        }
        return ids;
    }
}
