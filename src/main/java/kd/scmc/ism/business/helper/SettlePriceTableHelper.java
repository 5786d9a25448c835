/*
 * Helpers for settlement price entries. Two methods test for and apply a markup made of a
 * percentage ratio plus a fixed amount to a source price. A third deletes the price headers and
 * their detail rows for a set of source ids.
 */
package kd.scmc.ism.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.ism.common.consts.imconst.BigDecimalConstants;

public class SettlePriceTableHelper {

	/**
	 * Returns true when either addnratio or addnfixedprice is non-zero; a null value counts as no
	 * markup.
	 */
	public static Boolean isAddition(DynamicObject priceEntry) {
		BigDecimal addnratio = priceEntry.getBigDecimal("addnratio");
		if(addnratio != null && addnratio.compareTo(BigDecimal.ZERO) != 0) {
			return true;
		}
		BigDecimal addnPrice = priceEntry.getBigDecimal("addnfixedprice");
		if(addnPrice != null && addnPrice.compareTo(BigDecimal.ZERO) != 0) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @Description 加价计算
	 * @param srcPrice
	 * @param priceEntry
	 */
	public static BigDecimal doAdditionCal(BigDecimal srcPrice, DynamicObject priceEntry) {
		// A null source price is returned unchanged, so no markup is applied.
		if(srcPrice == null) {
			return srcPrice;
		}
		BigDecimal rePrice = srcPrice;
		List<BigDecimal> addDecimals = new ArrayList<>(2);
		BigDecimal addnratio = priceEntry.getBigDecimal("addnratio");
		if(addnratio.compareTo(BigDecimal.ZERO) != 0) {
			// addnratio is a percent: srcPrice 200 with addnratio 5 adds 200 × 0.05 = 10, kept at
			// scale 10; addnfixedprice 3 then gives 213.
			addDecimals.add(rePrice.multiply(addnratio.divide(BigDecimalConstants.ONEHUNDRED)).setScale(10, RoundingMode.HALF_UP));
		}
		BigDecimal addnPrice = priceEntry.getBigDecimal("addnfixedprice");
		if(addnPrice.compareTo(BigDecimal.ZERO) != 0) {
			addDecimals.add(addnPrice);
		}
		for(BigDecimal addPrice : addDecimals) {
			rePrice = rePrice.add(addPrice);
		}
		return rePrice;
	}

	/**
	 *
	 * @Description 删除取价单据及商品明细
	 * @param sourceIds
	 */
	public static void deletePriceTablesBySourceIds(Set<Long> sourceIds) {
		// Both deletes run in a transaction opened with requiresNew, apart from any transaction of
		// the caller; headers match on sourceid and details on srcid with the same id set.
		try(TXHandle tx = TX.requiresNew()){
			DeleteServiceHelper.delete("ism_settleprice", new QFilter("sourceid", "in", sourceIds).toArray());
			DeleteServiceHelper.delete("ism_settlepricedetail", new QFilter("srcid", "in", sourceIds).toArray());
		}
	}
}
