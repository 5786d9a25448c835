// Stand-in for the host platform: base-data services computed from the in-memory store.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public final class BaseDataServiceHelper {

	private BaseDataServiceHelper() {
	}

	/** Base data of an entity matching the filter (every organisation sees all base data here). */
	public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityName, Long orgId, QFilter filter,
			String selectFields) {
		return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, new QFilter[] {filter});
	}

	/** The unit conversion from srcUnit to desUnit (bd_measureunitconv: numerator/denominator), or null. */
	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		List<DynamicObject> found = Store.find("bd_measureunitconv", new QFilter("srcmuid", "=", srcUnitId),
				new QFilter("desmuid", "=", desUnitId));
		for (DynamicObject conv : found) {
			if (conv.getLong("material") == 0L || conv.getLong("material") == materialId) {
				return conv;
			}
		}
		return null;
	}

	/**
	 * The rate from one currency to another in an exchange rate table at a date (bd_exrate_tree: exctable,
	 * cur, orgcur, excval, effectdate); the reverse rate is inverted. Null when the table has neither.
	 */
	public static BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId, Date date) {
		BigDecimal rate = latestRate(exrateTableId, srcCurrencyId, destCurrencyId, date);
		if (rate != null) {
			return rate;
		}
		BigDecimal reverse = latestRate(exrateTableId, destCurrencyId, srcCurrencyId, date);
		if (reverse != null && reverse.signum() != 0) {
			return BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
		}
		return null;
	}

	private static BigDecimal latestRate(Long table, Long cur, Long orgCur, Date date) {
		DynamicObject best = null;
		for (DynamicObject rate : Store.find("bd_exrate_tree", new QFilter("exctable", "=", table),
				new QFilter("cur", "=", cur), new QFilter("orgcur", "=", orgCur))) {
			Date effect = rate.getDate("effectdate");
			if (effect != null && date != null && effect.after(date)) {
				continue;
			}
			if (best == null || (effect != null && (best.getDate("effectdate") == null || effect.after(best.getDate("effectdate"))))) {
				best = rate;
			}
		}
		return best == null ? null : best.getBigDecimal("excval");
	}

	/**
	 * The base currency and exchange rate table of an organisation's accounting (bd_accountingsys: org,
	 * basecurrency, exratetable), under the keys baseCurrencyID and exchangeRateTableID; empty when none.
	 */
	public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
		Map<String, Long> info = new HashMap<>();
		List<DynamicObject> found = Store.find("bd_accountingsys", new QFilter("org", "=", orgId));
		if (!found.isEmpty()) {
			info.put("baseCurrencyID", found.get(0).getLong("basecurrency"));
			info.put("exchangeRateTableID", found.get(0).getLong("exratetable"));
		}
		return info;
	}
}
