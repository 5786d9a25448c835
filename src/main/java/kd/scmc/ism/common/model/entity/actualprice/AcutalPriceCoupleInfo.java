/*
 * Pairs a supplier-side entry, a demand-side entry or both with the actual cost worked out for
 * them, and turns the outcome into parameters for UPDATE_PRICE_TABLE_SQL. An instance is made by
 * one of three factories that set one or both sides. Then either a set*PriceInfo method records
 * currency, unit, unit cost and amount and marks success, or setFailReason marks failure.
 * buildUpdateSql and buildHeadUpdateSql read the price table of each side that is present, so
 * those tables must already be set on the entries.
 */
package kd.scmc.ism.common.model.entity.actualprice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.business.helper.SettlePriceTableHelper;

/**
 * 
 * kd.scmc.ism.common.model.entity.actualprice.AcutalPriceCoupleInfo
 * <p>
 * 实际成本核算对冲信息
 */
public class AcutalPriceCoupleInfo {

    // 核算结算价格表
    public static final String UPDATE_PRICE_TABLE_SQL = "update t_ism_settlepricedetail set fcurrency = ?, funit = ?, fprice = ?, "
        + "ftaxandprice = ?, fcostamount = ?, fcreatedate = ? where fid = ?;";

    /**
     * Either side may be null, depending on the factory used; the build methods skip a null side.
     */
    private ActualPriceEntryInfo supInfo;
    private ActualPriceEntryInfo demInfo;

    private long currencyId;
    private long unitId;
    /**
     * Both cost values start at zero, so an instance that is never priced still yields zero
     * amounts rather than nulls.
     */
    private BigDecimal unitActCost = BigDecimal.ZERO;
    private BigDecimal actCost = BigDecimal.ZERO;
    private boolean amtIsCalc = false; // 金额是否由单价 * 数量计算而来

    private boolean isPricingSuccess = false;
    private String failReason;

    public static AcutalPriceCoupleInfo buildSupplier(ActualPriceEntryInfo supInfo) {
        AcutalPriceCoupleInfo acutalPriceCoupleInfo = new AcutalPriceCoupleInfo();
        acutalPriceCoupleInfo.supInfo = supInfo;
        return acutalPriceCoupleInfo;
    }

    public static AcutalPriceCoupleInfo buildDemand(ActualPriceEntryInfo demInfo) {
        AcutalPriceCoupleInfo acutalPriceCoupleInfo = new AcutalPriceCoupleInfo();
        acutalPriceCoupleInfo.demInfo = demInfo;
        return acutalPriceCoupleInfo;
    }

    public static AcutalPriceCoupleInfo build(ActualPriceEntryInfo supInfo, ActualPriceEntryInfo demInfo) {
        AcutalPriceCoupleInfo acutalPriceCoupleInfo = new AcutalPriceCoupleInfo();
        acutalPriceCoupleInfo.supInfo = supInfo;
        acutalPriceCoupleInfo.demInfo = demInfo;
        return acutalPriceCoupleInfo;
    }

    /**
     * Reads the supplier price table before anything else, so supInfo must be non-null even when
     * no addition applies. With an addition, the unit cost is adjusted by doAdditionCal and the
     * amount becomes the adjusted unit cost times the supplier base quantity at 10 decimals,
     * ignoring the actCost argument. For example, an adjusted 2.5 with quantity 4 gives
     * 10.0000000000. Without an addition, both values are stored as given.
     */
    public void setActualPriceInfoWithAddition(long currencyId, long unitId, BigDecimal unitActCost,
        BigDecimal actCost) {
        DynamicObject supPriceTable = this.supInfo.getSupPriceTable();
        this.currencyId = currencyId;
        this.unitId = unitId;
        if (SettlePriceTableHelper.isAddition(supPriceTable)) {
            BigDecimal unitCostAdd = SettlePriceTableHelper.doAdditionCal(unitActCost, supPriceTable);
            this.unitActCost = unitCostAdd;
            BigDecimal baseQty = getSupInfo().getBaseQty();
            this.actCost = unitCostAdd.multiply(baseQty).setScale(10, BigDecimal.ROUND_HALF_UP);
            this.amtIsCalc = true;
        } else {
            this.unitActCost = unitActCost;
            this.actCost = actCost;
        }
        this.isPricingSuccess = true;
    }

    /**
     * Stores the values as given, with no addition check, and does not touch amtIsCalc.
     */
    public void setMaterialPriceInfo(long currencyId, long unitId, BigDecimal unitActCost, BigDecimal actCost) {
        this.currencyId = currencyId;
        this.unitId = unitId;
        this.unitActCost = unitActCost;
        this.actCost = actCost;
        this.isPricingSuccess = true;
    }

    /**
     * Clears the success flag but keeps any cost values already set.
     */
    public void setFailReason(String failReason) {
        this.isPricingSuccess = false;
        this.failReason = failReason;
    }

    public ActualPriceEntryInfo getSupInfo() {
        return supInfo;
    }

    public ActualPriceEntryInfo getDemInfo() {
        return demInfo;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getUnitId() {
        return unitId;
    }

    public BigDecimal getUnitActCost() {
        return unitActCost;
    }

    public BigDecimal getActCost() {
        return actCost;
    }

    public boolean isPricingSuccess() {
        return this.isPricingSuccess;
    }

    public String getFailReason() {
        return this.failReason;
    }

    /**
     * 填充更新实际成本数据的SQL 里面
     */
    public Map<Long, Object[]> buildUpdateSql() {
        // Parameters follow the SQL placeholder order, with unitActCost filling both the price and
        // the tax-and-price column. Because the map is keyed by price table id, if both sides
        // point to the same table the demand row replaces the supplier row.
        Map<Long, Object[]> updParams = new HashMap<>(2);
        if (this.supInfo != null) {
            long priceTableId = this.supInfo.getSupPriceTable().getLong("id");
            Object[] params =
                new Object[] {currencyId, unitId, unitActCost, unitActCost, actCost, new Date(), priceTableId};
            updParams.put(priceTableId, params);
        }
        if (this.demInfo != null) {
            long priceTableId = this.demInfo.getDemPriceTable().getLong("id");
            Object[] params =
                new Object[] {currencyId, unitId, unitActCost, unitActCost, actCost, new Date(), priceTableId};
            updParams.put(priceTableId, params);
        }
        return updParams;
    }

    /**
     * 填充更新实际成本数据的SQL 里面
     */
    public Set<Long> buildHeadUpdateSql() {
        // Collects the "srcid" of each side's price table, and the set keeps a shared source id
        // only once.
        Set<Long> updParams = new HashSet<>(2);
        if (this.supInfo != null) {
            long srcid = this.supInfo.getSupPriceTable().getLong("srcid");
            updParams.add(srcid);
        }
        if (this.demInfo != null) {
            long srcid = this.demInfo.getDemPriceTable().getLong("srcid");
            updParams.add(srcid);
        }
        return updParams;
    }

    public boolean isAmtIsCalc() {
        return this.amtIsCalc;
    }

    /**
     * Rescales only amounts computed on the addition path; amounts passed in keep their scale. For
     * example, 10.0000000000 with prec 2 becomes 10.00.
     */
    public void setAmtPrec(int prec) {
        if (this.actCost != null && this.amtIsCalc) {
            this.actCost = this.actCost.setScale(prec, BigDecimal.ROUND_HALF_UP);
        }
    }

}
