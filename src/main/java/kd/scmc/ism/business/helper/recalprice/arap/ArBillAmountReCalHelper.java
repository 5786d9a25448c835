/*
 * Recalculates a receivable bill in place. It clears a receiving org whose fisbankroll flag is
 * off, then loads the org's ar_init record to set the base currency, exchange-rate table and
 * exchange rate. Each entry is priced by a unit-price or tax-unit-price calculator wrapped in a
 * local-currency calculator; the results are written back to the entry and summed into the bill
 * totals. One plan row carrying those totals is then appended to planentity. getExchangeRate and
 * getUnitRateConv wrap the base-data lookups for currency rates and unit conversions.
 */
package kd.scmc.ism.business.helper.recalprice.arap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ism.lang.CommonLang;

/**
 * 应收账单金额重算
 */
public class ArBillAmountReCalHelper {

    public ArBillAmountReCalHelper() {
    }

    /**
     * Mutates finArBill and its entries directly and returns nothing. Each call appends a new row
     * to planentity, so running it twice on one bill leaves two plan rows. Without an org it
     * returns early, and an org whose init has no start date throws KDBizException.
     */
    public static void arBillAmountReCal(DynamicObject finArBill) {
        DynamicObject org = finArBill.getDynamicObject("org");
        DynamicObject recorg = finArBill.getDynamicObject("recorg");
        // The receiving org is kept only when its fisbankroll flag is true. This step runs before
        // the org check, so it applies even when the method then returns early.
        if (!ObjectUtils.isEmpty(recorg) && !recorg.getBoolean("fisbankroll")) {
            finArBill.set("recorg", null);
        }

        // 无组织时, 后续不做重算
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        // Passes "ar_init" as the entity, so the currency and rate-table settings come from that
        // org's receivable init record.
        DynamicObject init = getInitObj(org, "ar_init", finArBill);
        // An init row with no startdate is treated like a missing one, and the org's localized
        // name fills the message parameter.
        if (init == null || init.getDate("startdate") == null) {
            // 财务组织未启用时不允许创建应收单
            ErrorCode ORGNAME_NOT_SET = new ErrorCode("ARAPORGNAME_NOT_FINISHINIT", CommonLang.orgNotInitCanNotCreateBill());
            throw new KDBizException(ORGNAME_NOT_SET, new Object[]{org.getLocaleString("name").getLocaleValue()});
        }

        DynamicObject bascurrency = init.getDynamicObject("standardcurrency");
        finArBill.set("basecurrency", bascurrency);

        DynamicObject exeatetable = init.getDynamicObject("exratetable");
        finArBill.set("exratetable", exeatetable);

        // A missing rate date is defaulted to now and written back, so the bill records the date
        // the rate lookup used.
        Date exratedate = finArBill.getDate("exratedate");
        if (exratedate == null) {
            exratedate = new Date();
            finArBill.set("exratedate", exratedate);
        }

        DynamicObject currency = finArBill.getDynamicObject("currency");

        // If any of the three is missing, exchangerate is not touched and the loop below uses
        // whatever value the bill already held.
        if (bascurrency != null && currency != null && exeatetable != null) {
            BigDecimal exchangeRate = getExchangeRate(exeatetable.getLong("id"), currency.getLong("id"),
                    bascurrency.getLong("id"), exratedate);
            finArBill.set("exchangerate", exchangeRate);
        }

        // Read back from the bill, so this is the init's standard currency set above. Its amount
        // precision is used for the local-currency calculator; the bill currency's precision is
        // used for the foreign-currency calculators.
        DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
        int baseprecision = bascur.getInt("amtprecision");
        // Without a bill currency, the foreign-currency calculators fall back to the base
        // currency's amount precision.
        int precision = currency != null ? currency.getInt("amtprecision") : baseprecision;

        // The due date is overwritten with the current time on every recalculation, whatever it
        // held before.
        finArBill.set("duedate", new Date());

        // 应收总金额
        BigDecimal recAmount = BigDecimal.ZERO;
        // 本位币收款金额
        BigDecimal localamt = BigDecimal.ZERO;
        // 实收本位币
        BigDecimal reclocalamt = BigDecimal.ZERO;
        // 未结算本位币金额
        BigDecimal unsettlelocalamt = BigDecimal.ZERO;
        // 应收金额
        BigDecimal amount = BigDecimal.ZERO;
        // 应收总税额
        BigDecimal tax = BigDecimal.ZERO;
        // 未核销金额
        BigDecimal unVerifyAmount = BigDecimal.ZERO;
        // 未结算金额
        BigDecimal unSettleAmount = BigDecimal.ZERO;

        DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");

        boolean includeTax = finArBill.getBoolean("isincludetax");
        // Read back from the bill, so this is either the rate just computed or the bill's earlier
        // value when the lookup was skipped.
        BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");

        for (DynamicObject entry : entries) {
            PriceLocalCalculator localCalculator = null;
            IPriceCalculate calculator = null;

            BigDecimal qty = entry.getBigDecimal("e_quantity");
            BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
            String discountMode = entry.getString("e_discountmode");
            BigDecimal discountRate = entry.getBigDecimal("e_discountrate");

            // The tax-included flag decides which price is the input: tax unit price when it is
            // set, plain unit price otherwise. The calculator derives the other price from the
            // input and the tax rate.
            if (includeTax) {
                BigDecimal taxUnitPrice = entry.getBigDecimal("e_taxunitprice");
                calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
            } else {
                BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
                calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
            }

            // Wraps the foreign-currency calculator and converts its results with the bill's
            // exchange rate, rounding to the base-currency precision.
            localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision);
            // 计算
            localCalculator.calculate();

            // 价税合计
            BigDecimal e_recAmount = localCalculator.getPricetaxtotal();
            // 本位币收款金额
            BigDecimal e_localamt = localCalculator.getAmountlocal();
            // 实收本位币
            BigDecimal e_reclocalamt = localCalculator.getPricetaxtotallocal();

            BigDecimal e_amount = localCalculator.getAmount();
            BigDecimal e_tax = localCalculator.getTax();
            // The unverified amount starts at the tax-exclusive amount, while the unsettled amount
            // starts at the price-tax total.
            BigDecimal e_unVerifyAmount = localCalculator.getAmount();
            BigDecimal e_unSettleAmount = localCalculator.getPricetaxtotal();

            recAmount = recAmount.add(e_recAmount);
            localamt = localamt.add(e_localamt);
            reclocalamt = reclocalamt.add(e_reclocalamt);
            // 初始未结算本位币金额等于实收本位币金额
            unsettlelocalamt = unsettlelocalamt.add(e_reclocalamt);
            amount = amount.add(e_amount);
            tax = tax.add(e_tax);
            unVerifyAmount = unVerifyAmount.add(e_unVerifyAmount);
            unSettleAmount = unSettleAmount.add(e_unSettleAmount);

            // Quantity is re-read and null becomes zero here only for the base-unit and unverified
            // quantities; the calculator above received the raw value.
            BigDecimal quantity = entry.getBigDecimal("e_quantity");
            quantity = quantity == null ? BigDecimal.ZERO : quantity;

            BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
            DynamicObject material = entry.getDynamicObject("e_material");
            DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
            // A unit conversion is looked up only when a material is present and the coefficient
            // is zero. For example, with coefficient 0, a found rate of 12 and quantity 3, the
            // coefficient becomes 12 and the base quantity 36. If no rate is found, the
            // coefficient becomes 1 and the base quantity equals the quantity. If the material has
            // no base unit or the entry has no measure unit, the base quantity is left unchanged.
            if (!ObjectUtils.isEmpty(material) && covertRate.compareTo(BigDecimal.ZERO) == 0) {
                DynamicObject baseUnit = material.getDynamicObject("baseunit");
                if (baseUnit != null) {
                    entry.set("e_baseunit", baseUnit);
                    if (measureUnit != null) {
                        covertRate = getUnitRateConv(material.getLong("id"),
                                measureUnit.getLong("id"),
                                baseUnit.getLong("id"));
                        if (covertRate != null) {
                            entry.set("e_unitcoefficient", covertRate);
                            entry.set("e_baseunitqty", quantity.multiply(covertRate));
                        } else {
                            entry.set("e_unitcoefficient", 1);
                            entry.set("e_baseunitqty", quantity);
                        }
                    }
                }
            } else {
                // A nonzero coefficient is used as stored, for example 2.5 × 4 = 10 base units.
                entry.set("e_baseunitqty", covertRate.multiply(quantity));
            }

            // Writes back the prices the calculator derived, including the one that was not the
            // input.
            entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
            entry.set("e_actunitprice", localCalculator.getActunitprice());
            entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());

            entry.set("e_amount", e_amount);
            entry.set("e_localamt", localCalculator.getAmountlocal());
            entry.set("e_tax", localCalculator.getTax());
            entry.set("e_discountamount", localCalculator.getDiscountamount());
            entry.set("e_recamount", e_recAmount);
            entry.set("e_reclocalamt", e_reclocalamt);
            entry.set("e_unverifyamt", e_unVerifyAmount);
            // The unlocked, unsettled and uninvoiced amounts all start at the entry's price-tax
            // total.
            entry.set("e_unlockamt", e_recAmount);
            entry.set("e_unsettleamt", e_recAmount);
            entry.set("e_unsettlelocalamt", e_reclocalamt);

            entry.set("e_unitprice", localCalculator.getUnitprice());
            entry.set("e_unconfirmamt", e_amount);
            entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
            entry.set("e_unverifyqty", quantity);
            entry.set("e_uninvoicedamt", e_recAmount);
        }

        // Bill totals are plain sums of the per-entry results, each already rounded by the
        // calculators, with no extra rounding here.
        finArBill.set("recamount", recAmount);
        finArBill.set("reclocalamt", reclocalamt);

        finArBill.set("amount", amount);
        finArBill.set("localamt", localamt);
        finArBill.set("tax", tax);
        finArBill.set("unverifyamount", unVerifyAmount);
        finArBill.set("unsettleamount", unSettleAmount);
        finArBill.set("unsettlelocalamt", unsettlelocalamt);
        // The plan row is built from the item type of the planentity collection in ar_finarbill
        // metadata, so it has that collection's fields.
        EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ar_finarbill")
                .findProperty("planentity");
        DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
        DynamicObject planEntry = new DynamicObject(dt);
        planEntry.set("planduedate", new Date());
        planEntry.set("planpricetax", recAmount);
        // The settlement type is copied only when the bill has one; otherwise the plan row keeps
        // its default.
        if (!ObjectUtils.isEmpty(finArBill.getDynamicObject("settlementtype"))) {
            planEntry.set("plansettletype", finArBill.getDynamicObject("settlementtype"));
        }
        planEntry.set("planpricetaxloc", reclocalamt);
        planEntry.set("unplansettleamt", recAmount);
        planEntry.set("unplansettlelocamt", unsettlelocalamt);
        planEntry.set("unplanlockamt", recAmount);
        finArBill.getDynamicObjectCollection("planentity").add(planEntry);


    }

    /**
     * Returns 1 when either currency id is null or 0, or when both ids are equal, for example a
     * bill already in its base currency. Otherwise it asks base data for the rate from the table
     * on the given date, defaulting a null date to now.
     */
    public static BigDecimal getExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (exrateDate == null) {
            exrateDate = new Date();
        }

        if (srcCurrencyId != null && srcCurrencyId.longValue() != 0L && destCurrencyId != null && destCurrencyId.longValue() != 0L) {
            if (srcCurrencyId.equals(destCurrencyId)) {
                return exchangeRate;
            } else {
                exchangeRate = BaseDataServiceHelper.getExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
                return exchangeRate;
            }
        } else {
            return exchangeRate;
        }
    }

    /**
     * Tries the source-to-target conversion first, taking numerator / denominator at 10 decimals,
     * HALF_UP. If that is missing or has a zero numerator, it inverts the reverse record. For
     * example, a reverse record of 12/1 gives 1/12 = 0.0833333333. Returns null when neither
     * record is usable.
     */
    private static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        BigDecimal unitRate = null;
        DynamicObject muConv1 = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (!ObjectUtils.isEmpty(muConv1) && muConv1.getInt("numerator") != 0) {
            unitRate = muConv1.getBigDecimal("numerator").divide(muConv1.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        } else {
            DynamicObject muConv2 = BaseDataServiceHelper.getMUConv(materialId, desUnitId, srcUnitId);
            if (!ObjectUtils.isEmpty(muConv2) && muConv2.getInt("numerator") != 0) {
                unitRate = muConv2.getBigDecimal("denominator").divide(muConv2.getBigDecimal("numerator"), 10, RoundingMode.HALF_UP);
            }
        }
        return unitRate;
    }


    /**
     * Comma-joined field list for the init load; getInitObj appends policytype.type to it.
     */
    private static String getInitSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("id");
        selectors.add("standardcurrency");
        selectors.add("exratetable");
        selectors.add("isfinishinit");
        selectors.add("startdate");
        return String.join(",", selectors);
    }

    /**
     * 获取初始化或财务组织
     *
     * @param org    组织对象
     * @param entity 实体标识
     * @return 动态对象
     */
    private static DynamicObject getInitObj(DynamicObject org, String entity, DynamicObject tarabebtObject) {
        DynamicObject init = null;
        QFilter qFilter = new QFilter("org", "=", org.getPkValue());
        // Loads every init row of the given entity whose org equals the bill org's primary key.
        DynamicObject[] inits = BusinessDataServiceHelper.load(entity, getInitSelectors() + ", policytype.type", new QFilter[]{qFilter});
        if (!ObjectUtils.isEmpty(inits)) {
            // A single row is used directly. With several rows, the last one whose policytype type
            // is "master" wins, and the first row is the fallback when none is master.
            if (inits.length == 1) {
                init = inits[0];
            } else {
                for (DynamicObject obj : inits) {
                    DynamicObject policytype = obj.getDynamicObject("policytype");
                    if (policytype != null && "master".equals(policytype.getString("type"))) {
                        init = obj;
                    }
                }
                if (init == null) {
                    init = inits[0];
                }
            }
        }
        return init;
    }
}
