package kd.scmc.ism.common.model.pricing.profit.price;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.log.PricingLogHandler;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricing.impl.AbstractPricing;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.lang.PricingLang;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 默认的定价组件
 */
public abstract class AbstractPriceProfitPricing extends AbstractPricing<ProfitBillEntryModel> {

    /**
     * This is the key from the price rule and is what goes onto PricingInfo. The pricingkey
     * parameter of the methods below is used only for logging.
     */
    private String rulePricingKey;

    /**
     * 设置取价规则里面的取价策略key
     * 
     * @param pricingKey
     *            取价策略key
     */
    @Override
    public void setPricingKey(String pricingKey) {
        this.rulePricingKey = pricingKey;
    }

    @SdkDeprecated
    public AbstractPriceProfitPricing(ISMServiceContext serviceContext) {
        super(serviceContext);
    }

    /**
     * 赋值价格信息
     * 
     * @param price
     *            标准价格
     * @param currency
     *            币别对象
     * @param model
     *            待设置的模型对象
     * @param logHandler
     *            日志处理器
     * @param pricingkey
     *            取价策略key
     */
    protected void setPriceAndLog(BigDecimal price, DynamicObject currency, ProfitBillEntryModel model,
        PricingLogHandler logHandler, String pricingkey) {
        setPriceAndLog(price, DynamicObjectUtil.getPkValue(currency).longValue(), model, logHandler, pricingkey);
    }

    /**
     * 赋值价格信息
     * 
     * @param price
     *            标准价格
     * @param currencyId
     *            币别id
     * @param model
     *            待设置的模型对象
     * @param logHandler
     *            日志处理器
     * @param pricingkey
     *            取价策略key
     */
    protected void setPriceAndLog(BigDecimal price, long currencyId, ProfitBillEntryModel model,
        PricingLogHandler logHandler, String pricingkey) {
        // With only one price known, it is used as both the tax-inclusive and the tax-exclusive
        // price.
        setPriceAndLog(price, price, currencyId, model, logHandler, pricingkey);
    }

    /**
     * 赋值价格信息
     * 
     * @param taxprice
     *            含税价格
     * @param price
     *            标准价格
     * @param currencyId
     *            币别id
     * @param model
     *            待设置的模型对象
     * @param logHandler
     *            日志处理器
     * @param pricingkey
     *            取价策略key
     */
    protected void setPriceAndLog(BigDecimal taxprice, BigDecimal price, long currencyId,
        ProfitBillEntryModel model, PricingLogHandler logHandler, String pricingkey) {
        // Unit id 0 is passed when no pricing unit is given.
        setPriceAndLog(taxprice, price, currencyId, 0, model, logHandler, pricingkey);
    }

    /**
     * 赋值价格信息
     * 
     * @param taxprice
     *            含税价格
     * @param price
     *            标准价格
     * @param currencyId
     *            币别id
     * @param unitId
     *            计价单位id
     * @param model
     *            待设置的模型对象
     * @param logHandler
     *            日志处理器
     * @param pricingkey
     *            取价策略key
     */
    protected void setPriceAndLog(BigDecimal taxprice, BigDecimal price, long currencyId, long unitId,
                                  ProfitBillEntryModel model, PricingLogHandler logHandler, String pricingkey) {
        // A null model is ignored with nothing logged.
        if (model == null) {
            return;
        }

        // Only both prices missing is a failure. If one is missing, the other fills it: taxprice
        // null and price 10 gives 10 for both.
        if (taxprice == null && price == null) {
            logHandler.logFailInfo("p_price", model.getUniqueId(), pricingkey, PricingLang.priceIsNull());
            return;
        }

        if (taxprice == null) {
            taxprice = price;
        }

        if (price == null) {
            price = taxprice;
        }
        // 使用取价规则中设置的取价策略key
        PricingInfo pricingInfo = PricingInfo.create(rulePricingKey, currencyId, unitId, price, taxprice);
        model.setPricingInfo(pricingInfo);
        logHandler.logSuccessInfo("p_price", model.getUniqueId(), pricingkey, price);
    }

    @Override
    public String getPricingType() {
        return "p_price";
    }

    /**
     * The source key and reason are stored on the entry before logging, so the entry itself
     * records why it failed.
     */
    protected void logFailInfo(PricingLogHandler logHandler, ProfitBillEntryModel model, String pricingkey,
                               String failInfo) {
        // 存储失败原因
        model.setSettlePriceSource(pricingkey);
        model.setFailReason(failInfo);
        super.logFailInfo(logHandler, model.getUniqueId(), pricingkey, failInfo);
    }

    /**
     * 校验取不到价是否容许零价
     * 
     * @param pricingkey
     *            取价策略
     * @param logHandler
     *            日志
     * @param model
     *            模型
     * @param taxprice
     *            含税价
     * @param price
     *            不含税价
     * @return
     *         true - 容许零价，或价格不为空且不为零
     *         false - 不容许零价，且价格为空或零
     */
    protected boolean validateZeroPrice(String pricingkey, PricingLogHandler logHandler, ProfitBillEntryModel model,
        BigDecimal taxprice, BigDecimal price) {
        // This fails only when the rule forbids a zero price and both prices are null or zero.
        // Taxprice 0 with price 5 passes.
        boolean isPriceZero = model.getPriceRuleEntryObj().getBoolean("pricezero");
        // 如果不容许零价，并且取价数值是空或0
        if (!isPriceZero && (taxprice == null || taxprice.compareTo(BigDecimal.ZERO) == 0)
                && (price == null || price.compareTo(BigDecimal.ZERO) == 0)) {
            String failReason = PricingLang.priceIsZero();
            // This calls the id-based log overload, so the entry's settle price source and fail
            // reason are not set here.
            logFailInfo(logHandler, model.getUniqueId(), pricingkey, failReason);
            return false;
        }
        return true;
    }
}
