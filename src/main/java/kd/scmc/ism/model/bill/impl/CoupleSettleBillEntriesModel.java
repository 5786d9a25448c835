/*
 * Holds one pairing of a supply entry and a demand entry that share a source entry id, under its
 * parent header pair. Besides the inherited read and write delegation it stores pricing results
 * set by other code: settle and calculated prices with and without tax, ids of pricing currency,
 * pricing unit and tax rate, a cost-price flag, the price rule entry object and pricing info
 * objects. isUnitConvert compares the saved pricing unit with the unit of each entry present.
 */
package kd.scmc.ism.model.bill.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据子项模型
 */
public class CoupleSettleBillEntriesModel extends AbstractCoupleSettleBillsModel<SettleBillEntryModel> {
    /** 所属单据配对模型
     */
    private final CoupleSettleBillsModel billModel;
    /** ru结算关系子项对象 */
    private DynamicObject priceRuleEntryObj = null;
    /** 源头子项id
     */
    private Long srcEntryId = null;
    /** 源头单据id */
    private Long srcBillId;
    /** 源头单据实体 */
    private String srcBillEntity;

    /** 主单据子项id
     */
    private Long mainEntryId = null;

    /** 结算价格
     */
    private BigDecimal rePrice = null;
    /** 结算价格含税 */
    private BigDecimal rePriceWithTax = null;
    /** 计算结算价格
     */
    private BigDecimal calPrice = null;
    /**
     * Taxed counterpart of calPrice; like the other price fields it is null until set.
     */
    private BigDecimal calPriceWithTax = null;

    /** 核价保存的定价币别 */
    private long priceCurrencyId = 0;

    /** 核价保存的定价计价单位 */
    private long priceUnit = 0;

    /** 核价保存的税率，通过这个税率可以计算出含税价格 */
    private long taxRateId = 0;

    /** 是否按成本定价 */
    private boolean isCostPrice = false;

    /**
     * Both pricing info objects stay null until their setters are called.
     */
    private PricingInfo pricingInfo = null;
    private SettlePricingInfo settlePricingInfo = null;

    /**
     * srcEntryId is the key under which the parent indexes this pair; either entry side may be
     * null.
     */
    protected CoupleSettleBillEntriesModel(Long srcEntryId,CoupleSettleBillsModel billModel, SettleBillEntryModel supBillModel, SettleBillEntryModel demBillModel) {
        super(supBillModel, demBillModel);

        this.billModel = billModel;
        this.srcEntryId = srcEntryId;
    }
    /** 获取所属单据配对模型
     * @return 所属单据配对模型
     */
    @SdkDeprecated
    public CoupleSettleBillsModel getBillModel() {
        // Returns the parent header pair passed at construction, which never changes.
        return billModel;
    }

    public BigDecimal getRePrice() {
        return rePrice;
    }

    public void setRePrice(BigDecimal rePrice) {
        this.rePrice = rePrice;
    }

    public BigDecimal getRePriceWithTax() {
        return rePriceWithTax;
    }

    public void setRePriceWithTax(BigDecimal rePriceWithTax) {
        this.rePriceWithTax = rePriceWithTax;
    }

    /**
     * Returns 0 when no pricing currency id has been set.
     */
    public long getPriceCurrencyId() {
        return priceCurrencyId;
    }

    public void setPriceCurrencyId(long priceCurrencyId) {
        this.priceCurrencyId = priceCurrencyId;
    }

    public long getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(long taxRateId) {
        this.taxRateId = taxRateId;
    }

    /** 获取ru单据的结算子项单据
     * @return ru单据的结算子项单据
     */
    public DynamicObject getPriceRuleEntryObj() {
        return priceRuleEntryObj;
    }

    public void setPriceRuleEntryObj(DynamicObject priceRuleEntryObj) {
        this.priceRuleEntryObj = priceRuleEntryObj;
    }

    public Long getSrcEntryId() {
        return srcEntryId;
    }

    public Long getMainEntryId() {
        return mainEntryId;
    }

    public void setMainEntryId(Long mainEntryId) {
        this.mainEntryId = mainEntryId;
    }

    /**
     * Overridden only to make the inherited protected setter public; the behaviour is the same.
     */
    @Override
    public void setSrcBillModel(SettleBillEntryModel srcBillModel) {
        super.setSrcBillModel(srcBillModel);
    }

    public BigDecimal getCalPrice() {
        return calPrice;
    }

    public void setCalPrice(BigDecimal calPrice) {
        this.calPrice = calPrice;
    }
    public BigDecimal getCalPriceWithTax() {
        return calPriceWithTax;
    }

    public void setCalPriceWithTax(BigDecimal calPriceWithTax) {
        this.calPriceWithTax = calPriceWithTax;
    }

    /**
     * 取核价保存的计价单位
     * @return 计价单位id
     */
    public long getPriceUnit() {
        // 0 is the default, and isUnitConvert treats it as no pricing unit saved.
        return priceUnit;
    }

    public void setPriceUnit(long priceUnit) {
        this.priceUnit = priceUnit;
    }

    /**
     * The parent's entryModelMap keeps the key used at construction; changing the id here does not
     * re-index the pair.
     */
    public void setSrcEntryId(Long srcEntryId) {
        this.srcEntryId = srcEntryId;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillEntity() {
        return srcBillEntity;
    }

    public void setSrcBillEntity(String srcBillEntity) {
        this.srcBillEntity = srcBillEntity;
    }

    /** 单位是否已转换：已设置核价计价单位且与分录单位不同即视为已转换
     * @return 是否已转换单位
     */
    public boolean isUnitConvert() {
        boolean isBaseUnit=true;
        for (SettleBillEntryModel entryModel : this.getModels()) {
            // Once one entry's unit differs, the remaining entries are no longer read.
            if(isBaseUnit) {
                DynamicObject unit = (DynamicObject) entryModel.getValue("unit");
                long unitid = DynamicObjectUtil.getPkValue(unit);
                isBaseUnit = priceUnit == unitid;
            }
        }
        // The result is true exactly when a pricing unit id has been saved, that is, when it is
        // non-zero, and it differs from the unit of some entry.
        boolean result =priceUnit!=0 && !isBaseUnit;
        // Example: priceUnit 5 with supply unit 5 and demand unit 7 gives true; priceUnit 0, or a
        // pair with no entries, gives false.
        return result;
    }

    public boolean isCostPrice() {
        return isCostPrice;
    }

    public void setCostPrice(boolean costPrice) {
        isCostPrice = costPrice;
    }

    public PricingInfo getPricingInfo() {
        return pricingInfo;
    }

    public void setPricingInfo(PricingInfo pricingInfo) {
        this.pricingInfo = pricingInfo;
    }

    public SettlePricingInfo getSettlePricingInfo() {
        return settlePricingInfo;
    }

    public void setSettlePricingInfo(SettlePricingInfo settlePricingInfo) {
        this.settlePricingInfo = settlePricingInfo;
    }

}
