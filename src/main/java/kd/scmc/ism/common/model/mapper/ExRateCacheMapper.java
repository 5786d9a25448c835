/*
 * Caches exchange rates from BaseDataServiceHelper, keyed by rate table, source currency, target
 * currency and calendar day. It short-circuits identical currencies and empty IDs. getQuotation
 * always reports direct quotation, so callers multiply amounts by the returned rate.
 */
package kd.scmc.ism.common.model.mapper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 汇率缓存：按汇率表、原币、目标币和汇率日期（按天）缓存汇率
 * <pre>
 * 汇率均为原币到目标币的直接汇率（1 原币 = 汇率 × 目标币），对应的报价方式为直接报价
 * </pre>
 */
public class ExRateCacheMapper {

	/** 直接报价：金额 × 汇率 */
	private static final String DIRECT_QUOTATION = "0";

	/** 缓存键 -> 汇率，查询不到的缓存为 null */
	private Map<String, BigDecimal> exRates = new HashMap<>(16);

	/**
	 * 获取汇率
	 *
	 * @param exRateTableId 汇率表
	 * @param srcCurrencyId 原币
	 * @param tgtCurrencyId 目标币
	 * @param exrateDate 汇率日期，为空时取当前日期
	 * @return 汇率；原币与目标币相同时为 1，币别或汇率表为空、查询不到时为 null
	 */
	public BigDecimal getExRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date exrateDate) {
		// An empty currency, meaning null or zero, gives null before anything else is checked.
		if (isEmptyId(srcCurrencyId) || isEmptyId(tgtCurrencyId)) {
			return null;
		}
		// Same currency gives 1 even when the rate table is empty, since no lookup is needed.
		if (srcCurrencyId.equals(tgtCurrencyId)) {
			return BigDecimal.ONE;
		}
		// Only a real conversion needs a rate table; without one the result is null.
		if (isEmptyId(exRateTableId)) {
			return null;
		}
		Date date = exrateDate == null ? new Date() : exrateDate;
		// The key has day precision. For example, table 5, currency 1 to 2, on any time of a given
		// day becomes "5_1_2_" plus that day as yyyyMMdd, so all times on one day share one
		// lookup. A new SimpleDateFormat is created per call.
		String key = exRateTableId + "_" + srcCurrencyId + "_" + tgtCurrencyId + "_"
				+ new SimpleDateFormat("yyyyMMdd").format(date);
		if (!exRates.containsKey(key)) {
			// A null rate is stored too, and containsKey then stops it being fetched again for
			// that day.
			exRates.put(key, BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurrencyId, tgtCurrencyId, date));
		}
		return exRates.get(key);
	}

	/**
	 * 获取汇率的报价方式，与 getExRate 返回的汇率配合使用
	 *
	 * @return 直接报价 "0"
	 */
	public String getQuotation(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date exrateDate) {
		// The arguments do not affect the result; the constant matches how getExRate's rates are
		// meant to be applied.
		return DIRECT_QUOTATION;
	}

	private static boolean isEmptyId(Long id) {
		return id == null || id.longValue() == 0L;
	}
}
