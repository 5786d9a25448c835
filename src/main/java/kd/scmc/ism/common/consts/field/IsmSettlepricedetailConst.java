/*
 * Holds the entity key ism_settlepricedetail, its field keys and two groupings of them:
 * AllProperty, a single comma-separated string, and getAllFields, a list. The groupings differ.
 * The list starts with id, and it omits sourcetype, bookdate, createdate and sourcenum, which the
 * string includes. A change to one field set must therefore be checked against both.
 */
package kd.scmc.ism.common.consts.field;

import java.util.Arrays;
import java.util.List;

/**
 * 结算价格明细表——常量
 *
 */
public class IsmSettlepricedetailConst {
	public static final String DT= "ism_settlepricedetail";

	/**
	 * The value id appears in getAllFields but not in AllProperty.
	 */
	public static final String ID = "id";
	public static final String SOURCE_ID = "srcid";
	public static final String SUPPLY_AND_DEMAND_TYPE = "supanddemtype";
	public static final String PRICE_RULE_TYPE = "priceruletype";
	public static final String GROUP_SEQUENCE = "groupseq";
	public static final String GROUP_NUMBER = "groupnumber";
	public static final String PRICE_TYPE = "pricetype";
	public static final String SUPPLY = "supply";
	public static final String DEMAND = "demand";
	public static final String PRICE_RULE = "pricerule";
	public static final String SOURCE_ENTRY_ID = "srcentryid";
	public static final String RULE_ENTRY_ID = "ruleentryid";
	public static final String SETTLE_PRICE_SOURCE = "settlepricesrc";
	public static final String ADDITIONAL_RATIO = "addnratio";
	public static final String ADDITIONAL_FIXED_PRICE = "addnfixedprice";
	public static final String CURRENCY = "currency";
	public static final String UNIT = "unit";
	public static final String PRICE = "price";
	public static final String TAX_AND_PRICE = "taxandprice";
	public static final String COST_AMOUNT = "costamount";
	public static final String SETTLE_CURRENCY = "settlecurrency";
	public static final String SETTLE_UNIT = "settleunit";
	public static final String SETTLE_PRICE = "settleprice";
	public static final String SETTLE_TAX_PRICE = "settletaxprice";
	public static final String TAX_RATE = "taxrate";
	public static final String RESULT = "result";
	public static final String FAIL_REASON = "failreason";
	/**
	 * failreason_tag sits beside failreason and, like it, is in both groupings.
	 */
	public static final String FAIL_REASON_TAG = "failreason_tag";

	/**
	 * sourcetype, bookdate and createdate go into AllProperty only, not into getAllFields.
	 */
	public static final String SOURCE_TYPE = "sourcetype";
	public static final String BOOK_DATE = "bookdate";
	public static final String CREATE_DATE = "createdate";

	/**
	 * supplybillid and the supply and demand ids after it are in both groupings, in the same
	 * relative order.
	 */
	public static final String SUPPLY_BILL_ID = "supplybillid";

	public static final String SUPPLY_TYPE = "supplytype";
	public static final String SUPPLIER_ENTRY_ID = "supplierentryid";
	public static final String DEMAND_TYPE = "demandtype";
	public static final String DEMAND_BILL_ID = "demandbillid";
	public static final String DEMAND_ENTRY_ID = "demandentryid";
	public static final String SUPPLY_NUM = "supplynum";
	public static final String DEMAND_NUM = "demandnum";
	/**
	 * sourcenum is likewise in AllProperty only.
	 */
	public static final String SOURCE_NUM = "sourcenum";
	public static final String EXCHANGE_RATE_DATE = "exratedate";
	public static final String PRICE_MODE = "pricemode";
	public static final String OPERATOR = "operator";
	public static final String OPERATE_DATE = "operatedate";

	/**
	 * This compile-time constant holds 40 keys joined by a comma and a space. It starts "srcid,
	 * supanddemtype, priceruletype" and ends "sourcenum, exratedate", and id is not part of it.
	 */
	public static final String AllProperty = SOURCE_ID + ", " + SUPPLY_AND_DEMAND_TYPE + ", " + PRICE_RULE_TYPE + ", "
			+ GROUP_SEQUENCE + ", " + GROUP_NUMBER + ", " + PRICE_TYPE + ", " + SUPPLY + ", " + DEMAND + ", " + PRICE_RULE
			+ ", " + SOURCE_ENTRY_ID + ", " + RULE_ENTRY_ID + ", " + SETTLE_PRICE_SOURCE + ", " + ADDITIONAL_RATIO + ", "
			+ ADDITIONAL_FIXED_PRICE + ", " + CURRENCY + ", " + UNIT + ", " + PRICE + ", " + TAX_AND_PRICE + ", "
			+ COST_AMOUNT + ", " + SETTLE_CURRENCY + ", " + SETTLE_UNIT + ", " + SETTLE_PRICE + ", " + SETTLE_TAX_PRICE
			+ ", " + TAX_RATE + ", " + RESULT + ", " + FAIL_REASON + ", " + FAIL_REASON_TAG + ", " + SOURCE_TYPE + ", "
			+ BOOK_DATE + ", " + CREATE_DATE + ", " + SUPPLY_BILL_ID + ", " + SUPPLY_TYPE + ", " + SUPPLIER_ENTRY_ID
			+ ", " + DEMAND_TYPE + ", " + DEMAND_BILL_ID + ", " + DEMAND_ENTRY_ID + ", " + SUPPLY_NUM + ", " + DEMAND_NUM
			+ ", " + SOURCE_NUM + ", " + EXCHANGE_RATE_DATE;

	/**
	 * Returns 37 keys as a fixed-size list backed by a new array on each call. A set changes only
	 * that caller's copy, while add or remove throws UnsupportedOperationException. The order
	 * follows the declarations, with id first and exratedate last.
	 */
	public static List<String> getAllFields() {
		return Arrays.asList(new String[] {
				ID,
				SOURCE_ID,
				SUPPLY_AND_DEMAND_TYPE,
				PRICE_RULE_TYPE,
				GROUP_SEQUENCE,
				GROUP_NUMBER,
				PRICE_TYPE,
				SUPPLY,
				DEMAND,
				PRICE_RULE,
				SOURCE_ENTRY_ID,
				RULE_ENTRY_ID,
				SETTLE_PRICE_SOURCE,
				ADDITIONAL_RATIO,
				ADDITIONAL_FIXED_PRICE,
				CURRENCY,
				UNIT,
				PRICE,
				TAX_AND_PRICE,
				COST_AMOUNT,
				SETTLE_CURRENCY,
				SETTLE_UNIT,
				SETTLE_PRICE,
				SETTLE_TAX_PRICE,
				TAX_RATE,
				RESULT,
				FAIL_REASON,
				FAIL_REASON_TAG,
				SUPPLY_BILL_ID,
				SUPPLY_TYPE,
				SUPPLIER_ENTRY_ID,
				DEMAND_TYPE,
				DEMAND_BILL_ID,
				DEMAND_ENTRY_ID,
				SUPPLY_NUM,
				DEMAND_NUM,
				EXCHANGE_RATE_DATE });
	}

}
