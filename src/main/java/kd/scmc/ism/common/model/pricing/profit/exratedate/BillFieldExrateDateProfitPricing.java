/*
 * Gives each profit bill an exchange-rate date based on the date stored in a configured bill
 * field. For each bill it reads that field, passes the date and the bill's getNDay count to
 * getExRateDate, and stores the result on the bill. The outcome is logged under "p_exrate". A null
 * field value is logged as a failure. A non-null value that is not a Date is skipped with no log
 * entry. Only ids of bills that got a rate date are returned.
 */
package kd.scmc.ism.common.model.pricing.profit.exratedate;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ism.common.model.ISMRequestContext;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 字段取汇率日期，由组件传入字段key
 */
public class BillFieldExrateDateProfitPricing extends AbstractExrateDateProfitPricing {

    /**
     * Key of the bill field that every model is read from; it is fixed by the constructor.
     */
    private String fieldKey;

    public BillFieldExrateDateProfitPricing(ISMServiceContext service, String fieldKey) {
        super(service);
        this.fieldKey = fieldKey;
    }

    @Override
    public Set<Long> handlePricing(String pricingkey, Collection<ProfitBillModel> models,
        ISMRequestContext context) {
        PricingLogHandler logHandler = context.getPricingLogHandler();
        Set<Long> ids = new HashSet<>(models.size());
        for (ProfitBillModel model : models) {
            long billId = model.getUniqueId();
            Object dateObj = model.getValue(fieldKey);
            if (dateObj == null) {
                // 日志多语
                String failReason =
                        ResManager.loadKDString("“来源单据”对应字段“%s”的值为空。", "SourceBillFieldValueIsNull", "scmc-ism-form");
                logHandler.logFailInfo("p_exrate", billId, pricingkey, String.format(failReason, fieldKey));
                continue;
            }

            // A non-Date value falls through this check, so the bill gets no rate date, no log
            // entry and no returned id.
            if (dateObj instanceof Date) {
                Date date = (Date) dateObj;
                int n = getNDay(model);
                Date rateDate = getExRateDate(date, n);
                model.setExRateDate(rateDate);
                // 日志中记录字段原日期，不考虑推天
                logHandler.logSuccessInfo("p_exrate", billId, pricingkey, date);
                ids.add(billId);
            }
        }
        return ids;
    }

}
