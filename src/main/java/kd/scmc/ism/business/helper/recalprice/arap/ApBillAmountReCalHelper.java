/*
 * Recalculates a finance payable bill from its organisation's payable initialisation record. It
 * first clears a pay organisation that is not a funds organisation, then takes the local currency
 * and exchange rate table from the record and fixes the rate date and rate. Each detail row is
 * priced through a transaction-currency calculator wrapped in PriceLocalCalculator, and the row
 * results set the open balances. The header totals are the sums of the rows, and the payment plan
 * is rebuilt as one full row. Order matters: the rate must be on the bill before the rows are
 * priced.
 */
package kd.scmc.ism.business.helper.recalprice.arap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ism.lang.CommonLang;

/**
 * 应付账单金额重算
 */
public class ApBillAmountReCalHelper {

	public ApBillAmountReCalHelper() {
	}

	/**
	 * 按组织的应付初始化（ap_init）重算应付单：本位币、汇率表、汇率、分录价格金额、单据头合计与付款计划。
	 * 无组织时不重算；组织未完成应付初始化时抛出异常。
	 */
	public static void apBillAmountReCal(DynamicObject finApBill) {
		// Both organisations are read before payorg may be cleared below.
		DynamicObject org = finApBill.getDynamicObject("org");
		DynamicObject payorg = finApBill.getDynamicObject("payorg");
		// 付款组织不是资金组织时清空
		if (!ObjectUtils.isEmpty(payorg) && !payorg.getBoolean("fisbankroll")) {
			finApBill.set("payorg", null);
		}

		// 无组织时, 后续不做重算
		if (ObjectUtils.isEmpty(org)) {
			// Without an organisation only the pay organisation check above has run; no other
			// field is touched.
			return;
		}
		DynamicObject init = getInitObj(org, "ap_init");
		// A record without a start date counts as not initialised. The organisation's localised
		// name fills in the error message.
		if (init == null || init.getDate("startdate") == null) {
			// 财务组织未启用时不允许创建应付单
			ErrorCode orgNotInit = new ErrorCode("ARAPORGNAME_NOT_FINISHINIT", CommonLang.orgNotInitCanNotCreateBill());
			throw new KDBizException(orgNotInit, new Object[] { org.getLocaleString("name").getLocaleValue() });
		}

		DynamicObject bascurrency = init.getDynamicObject("standardcurrency");
		// The local currency and the rate table are overwritten from the record every time, even
		// when the record holds null.
		finApBill.set("basecurrency", bascurrency);

		DynamicObject exratetable = init.getDynamicObject("exratetable");
		finApBill.set("exratetable", exratetable);

		Date exratedate = finApBill.getDate("exratedate");
		// A missing rate date becomes now and is written back, so the rate lookup and the stored
		// bill use the same date.
		if (exratedate == null) {
			exratedate = new Date();
			finApBill.set("exratedate", exratedate);
		}

		DynamicObject currency = finApBill.getDynamicObject("currency");
		// If the local currency, transaction currency or rate table is missing, the bill keeps its
		// existing exchange rate.
		if (bascurrency != null && currency != null && exratetable != null) {
			BigDecimal exchangeRate = ArBillAmountReCalHelper.getExchangeRate(exratetable.getLong("id"),
					currency.getLong("id"), bascurrency.getLong("id"), exratedate);
			finApBill.set("exchangerate", exchangeRate);
		}

		// Local amounts use the local currency's precision. Transaction amounts use the
		// transaction currency's precision, falling back to the local precision when no currency
		// is set.
		DynamicObject bascur = finApBill.getDynamicObject("basecurrency");
		int baseprecision = bascur.getInt("amtprecision");
		int precision = currency != null ? currency.getInt("amtprecision") : baseprecision;

		// The due date is always reset to now.
		finApBill.set("duedate", new Date());

		// 应付总金额（价税合计）
		BigDecimal priceTaxTotal = BigDecimal.ZERO;
		// 本位币应付总金额
		BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
		// 本位币金额
		BigDecimal amountBase = BigDecimal.ZERO;
		// 金额
		BigDecimal amount = BigDecimal.ZERO;
		// 税额
		BigDecimal tax = BigDecimal.ZERO;
		// 未核销金额
		BigDecimal unVerifyAmount = BigDecimal.ZERO;
		// 未结算金额
		BigDecimal unSettleAmount = BigDecimal.ZERO;
		// 未结算本位币金额
		BigDecimal unSettleAmountBase = BigDecimal.ZERO;

		DynamicObjectCollection entries = finApBill.getDynamicObjectCollection("detailentry");

		boolean includeTax = finApBill.getBoolean("isincludetax");
		// The rate is read back from the bill, so it is either the rate just looked up or the one
		// that was kept. PriceLocalCalculator treats null as 1.
		BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");

		for (DynamicObject entry : entries) {
			IPriceCalculate calculator = null;

			BigDecimal qty = entry.getBigDecimal("e_quantity");
			BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
			String discountMode = entry.getString("e_discountmode");
			BigDecimal discountRate = entry.getBigDecimal("e_discountrate");

			// Tax-inclusive bills start from the tax-inclusive unit price and others from the unit
			// price; the calculator derives the other price.
			if (includeTax) {
				BigDecimal taxUnitPrice = entry.getBigDecimal("e_taxunitprice");
				calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate,
						precision);
			} else {
				BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
				calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
			}

			// Local values are transaction values times the rate, rounded to the local precision.
			// For example, 100.00 at a rate of 6.8321 gives 683.21.
			PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision);
			// 计算
			localCalculator.calculate();

			BigDecimal ePriceTaxTotal = localCalculator.getPricetaxtotal();
			BigDecimal ePriceTaxTotalBase = localCalculator.getPricetaxtotallocal();
			BigDecimal eAmount = localCalculator.getAmount();
			BigDecimal eAmountBase = localCalculator.getAmountlocal();
			BigDecimal eTax = localCalculator.getTax();

			priceTaxTotal = priceTaxTotal.add(ePriceTaxTotal);
			priceTaxTotalBase = priceTaxTotalBase.add(ePriceTaxTotalBase);
			amount = amount.add(eAmount);
			amountBase = amountBase.add(eAmountBase);
			tax = tax.add(eTax);
			// Unverified amounts accumulate the tax-exclusive amount, while unsettled amounts
			// accumulate the price-tax total.
			unVerifyAmount = unVerifyAmount.add(eAmount);
			unSettleAmount = unSettleAmount.add(ePriceTaxTotal);
			unSettleAmountBase = unSettleAmountBase.add(ePriceTaxTotalBase);

			BigDecimal quantity = entry.getBigDecimal("e_quantity");
			// A null quantity counts as zero, so neither the base quantity nor the unverified
			// quantity is ever null.
			quantity = quantity == null ? BigDecimal.ZERO : quantity;
			setBaseUnitQty(entry, quantity);

			// Both unit prices are written back, so the one not used as the base is replaced by
			// the derived value.
			entry.set("e_unitprice", localCalculator.getUnitprice());
			entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
			entry.set("e_actunitprice", localCalculator.getActunitprice());
			entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());

			entry.set("e_amount", eAmount);
			entry.set("e_localamt", eAmountBase);
			entry.set("e_tax", eTax);
			entry.set("e_discountamount", localCalculator.getDiscountamount());
			entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
			entry.set("e_pricetaxtotal", ePriceTaxTotal);
			entry.set("e_pricetaxtotalbase", ePriceTaxTotalBase);
			// 未核销、未锁定、未结算、未开票金额的初始值
			entry.set("e_unverifyamt", eAmount);
			entry.set("e_unlockamt", ePriceTaxTotal);
			entry.set("e_unsettleamt", ePriceTaxTotal);
			entry.set("e_unsettlelocalamt", ePriceTaxTotalBase);
			entry.set("e_unconfirmamt", eAmount);
			entry.set("e_uninvoicedamt", ePriceTaxTotal);
			entry.set("e_unverifyqty", quantity);
		}

		// Header figures are sums of row values that were already rounded, so they equal the row
		// totals exactly.
		finApBill.set("pricetaxtotal", priceTaxTotal);
		finApBill.set("pricetaxtotalbase", priceTaxTotalBase);
		finApBill.set("amount", amount);
		finApBill.set("localamt", amountBase);
		finApBill.set("tax", tax);
		finApBill.set("unverifyamount", unVerifyAmount);
		finApBill.set("unsettleamount", unSettleAmount);
		finApBill.set("unsettleamountbase", unSettleAmountBase);

		// 付款计划：一行，全额
		DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
		// Existing plan rows are discarded. The single new row is due now and covers the whole
		// price-tax total.
		planEntries.clear();
		DynamicObject planEntry = planEntries.addNew();
		planEntry.set("planduedate", new Date());
		planEntry.set("planpricetax", priceTaxTotal);
		// The settlement type is copied only when the bill has one; otherwise the new row leaves
		// it unset.
		if (!ObjectUtils.isEmpty(finApBill.getDynamicObject("settlementtype"))) {
			planEntry.set("plansettletype", finApBill.getDynamicObject("settlementtype"));
		}
		planEntry.set("planpricetaxloc", priceTaxTotalBase);
		planEntry.set("unplansettleamt", priceTaxTotal);
		// This equals the local price-tax total, because both sums add the same row values.
		planEntry.set("unplansettlelocamt", unSettleAmountBase);
		planEntry.set("unplanlockamt", priceTaxTotal);
	}

	/**
	 * 基本单位与基本数量：换算系数为0时按物料的基本单位查询换算率，否则按已有换算系数计算
	 */
	private static void setBaseUnitQty(DynamicObject entry, BigDecimal quantity) {
		// A null conversion rate counts as zero, which is what triggers the lookup below.
		BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
		covertRate = covertRate == null ? BigDecimal.ZERO : covertRate;
		DynamicObject material = entry.getDynamicObject("e_material");
		DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
		// The lookup runs only when there is a material and the rate is zero. Otherwise the base
		// quantity is rate times quantity, so a rate of 12 and a quantity of 3 give 36, and a
		// missing material with a zero rate gives 0.
		if (!ObjectUtils.isEmpty(material) && covertRate.compareTo(BigDecimal.ZERO) == 0) {
			DynamicObject baseUnit = material.getDynamicObject("baseunit");
			if (baseUnit != null) {
				entry.set("e_baseunit", baseUnit);
				// Without a measurement unit the base unit is set, but the rate and base quantity
				// are left as they were.
				if (measureUnit != null) {
					covertRate = getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"),
							baseUnit.getLong("id"));
					if (covertRate != null) {
						entry.set("e_unitcoefficient", covertRate);
						entry.set("e_baseunitqty", quantity.multiply(covertRate));
					} else {
						// 两个方向都没有换算关系时按 1:1 处理
						entry.set("e_unitcoefficient", 1);
						entry.set("e_baseunitqty", quantity);
					}
				}
			}
		} else {
			entry.set("e_baseunitqty", covertRate.multiply(quantity));
		}
	}

	/**
	 * 先取计量单位到基本单位的换算，没有时取反向换算的倒数；都没有时返回null
	 */
	private static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		BigDecimal unitRate = null;
		// A forward conversion with numerator 12 and denominator 1 gives 12. If only the reverse
		// conversion exists, the same figures give 1 / 12 = 0.0833333333, rounded half up to 10
		// decimals.
		DynamicObject muConv1 = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
		if (!ObjectUtils.isEmpty(muConv1) && muConv1.getInt("numerator") != 0) {
			unitRate = muConv1.getBigDecimal("numerator").divide(muConv1.getBigDecimal("denominator"), 10,
					RoundingMode.HALF_UP);
		} else {
			DynamicObject muConv2 = BaseDataServiceHelper.getMUConv(materialId, desUnitId, srcUnitId);
			if (!ObjectUtils.isEmpty(muConv2) && muConv2.getInt("numerator") != 0) {
				unitRate = muConv2.getBigDecimal("denominator").divide(muConv2.getBigDecimal("numerator"), 10,
						RoundingMode.HALF_UP);
			}
		}
		return unitRate;
	}

	/**
	 * The fields loaded from the initialisation record; getInitObj appends policytype.type.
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
	 * 获取组织的初始化记录：多条时取主策略（master）的记录，没有主策略时取第一条
	 */
	private static DynamicObject getInitObj(DynamicObject org, String entity) {
		DynamicObject init = null;
		QFilter qFilter = new QFilter("org", "=", org.getPkValue());
		// One query by organisation ID returns all of that organisation's initialisation records.
		DynamicObject[] inits = BusinessDataServiceHelper.load(entity, getInitSelectors() + ", policytype.type",
				new QFilter[] { qFilter });
		if (!ObjectUtils.isEmpty(inits)) {
			if (inits.length == 1) {
				init = inits[0];
			} else {
				// The loop does not stop at a match, so if several records are master, the last
				// one wins.
				for (DynamicObject obj : inits) {
					DynamicObject policytype = obj.getDynamicObject("policytype");
					if (policytype != null && "master".equals(policytype.getString("type"))) {
						init = obj;
					}
				}
				// With no master record, the first record loaded is used. With no records at all,
				// null is returned and the caller throws.
				if (init == null) {
					init = inits[0];
				}
			}
		}
		return init;
	}
}
