/*
 * Serializable carrier of one repricing result. It holds the supply and demand bill entries, the
 * price detail id, and the pricing-side currency, unit and prices. It also holds the
 * settlement-side currency, exchange rate date, unit, prices, tax rate, price mode and rule ids,
 * along with the markup ratio or fixed price, the operator, and a success flag with a fail reason.
 * CoupleInfo holds one through setRePriceInfo. Every accessor is a plain get or set with no
 * checks.
 */
package kd.scmc.ism.common.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("serial")
public class RePriceInfo implements Serializable {

    /**
     * Both lists start empty rather than null, but the setters store whatever list is passed,
     * including null or a list shared with the caller.
     */
    private List<RePriceBillInfo> supBills = new ArrayList<>();
    private List<RePriceBillInfo> demBills = new ArrayList<>();

    /** 价格明细单据单据行id  */
    private long priceDetailId;
    private String settleSource;
    /** 底稿信息 计价信息  */
    private long pricingCurrency;
    /**
     * Id fields are primitive longs, so an unset id reads as 0 rather than null.
     */
    private long pricingUnit;
    /**
     * BigDecimal fields start null, which keeps "not set" apart from a zero price.
     */
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal costPricing;
    /** 结算价信息 */
    private long settleCurrency;
    /**
     * Date is mutable, and the getter and setter hand over the same object, so changes made by a
     * caller show up here.
     */
    private Date exrateDate;
    private long settleUnit;
    private BigDecimal settlePrice;
    private BigDecimal settleTaxPrice;
    private long taxrateId;
    private String priceMode;
    private long priceRuleId;
    private long priceRuleEntryId;
    /** 结果信息 */
    private boolean result;
    /**
     * result defaults to false, so a new instance reads as failed until setResult(true) is called;
     * failReason stays null unless set.
     */
    private String failReason;

    /** 加价比例/固定价格 */
    private BigDecimal addnRatio;
    /**
     * The class does not enforce whether the ratio or the fixed price applies; either or both may
     * be null.
     */
    private BigDecimal addnFixedPrice;

    // 操作人
    private long operatorId;

    public BigDecimal getAddnRatio() {
        return addnRatio;
    }

    public void setAddnRatio(BigDecimal addnRatio) {
        this.addnRatio = addnRatio;
    }

    public BigDecimal getAddnFixedPrice() {
        return addnFixedPrice;
    }

    public void setAddnFixedPrice(BigDecimal addnFixedPrice) {
        this.addnFixedPrice = addnFixedPrice;
    }

    public List<RePriceBillInfo> getSupBills() {
        return supBills;
    }

    public void setSupBills(List<RePriceBillInfo> supBills) {
        // Replaces the list reference; later changes to the passed list are visible here.
        this.supBills = supBills;
    }

    public List<RePriceBillInfo> getDemBills() {
        return demBills;
    }

    public void setDemBills(List<RePriceBillInfo> demBills) {
        this.demBills = demBills;
    }

    public long getPriceDetailId() {
        return priceDetailId;
    }

    public void setPriceDetailId(long priceDetailId) {
        this.priceDetailId = priceDetailId;
    }

    public String getSettleSource() {
        return settleSource;
    }

    public void setSettleSource(String settleSource) {
        this.settleSource = settleSource;
    }

    public long getPricingCurrency() {
        return pricingCurrency;
    }

    public void setPricingCurrency(long pricingCurrency) {
        this.pricingCurrency = pricingCurrency;
    }

    public long getPricingUnit() {
        return pricingUnit;
    }

    public void setPricingUnit(long pricingUnit) {
        this.pricingUnit = pricingUnit;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getCostPricing() {
        return costPricing;
    }

    public void setCostPricing(BigDecimal costPricing) {
        this.costPricing = costPricing;
    }

    public long getSettleCurrency() {
        return settleCurrency;
    }

    public void setSettleCurrency(long settleCurrency) {
        this.settleCurrency = settleCurrency;
    }

    public Date getExrateDate() {
        return exrateDate;
    }

    public void setExrateDate(Date exrateDate) {
        this.exrateDate = exrateDate;
    }

    public long getSettleUnit() {
        return settleUnit;
    }

    public void setSettleUnit(long settleUnit) {
        this.settleUnit = settleUnit;
    }

    public BigDecimal getSettlePrice() {
        return settlePrice;
    }

    public void setSettlePrice(BigDecimal settlePrice) {
        this.settlePrice = settlePrice;
    }

    public BigDecimal getSettleTaxPrice() {
        return settleTaxPrice;
    }

    public void setSettleTaxPrice(BigDecimal settleTaxPrice) {
        this.settleTaxPrice = settleTaxPrice;
    }

    public long getTaxrateId() {
        return taxrateId;
    }

    public void setTaxrateId(long taxrateId) {
        this.taxrateId = taxrateId;
    }

    public String getPriceMode() {
        return priceMode;
    }

    public void setPriceMode(String priceMode) {
        this.priceMode = priceMode;
    }

    public long getPriceRuleId() {
        return priceRuleId;
    }

    public void setPriceRuleId(long priceRuleId) {
        this.priceRuleId = priceRuleId;
    }

    public long getPriceRuleEntryId() {
        return priceRuleEntryId;
    }

    public void setPriceRuleEntryId(long priceRuleEntryId) {
        this.priceRuleEntryId = priceRuleEntryId;
    }

    /**
     * Boolean getter named with "is" so bean-style readers map it to the result property.
     */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }
}
