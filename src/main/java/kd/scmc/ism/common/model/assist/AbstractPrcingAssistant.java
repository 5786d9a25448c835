/*
 * The base for assistants that price couple entries in batches and remember each entry's outcome
 * by cache key. preLoad() quotes many entries in one doQuote call. getQuoteValue() reads a result
 * and quotes a single entry first if it has none. cpBills is shared scratch state that exists only
 * during a doQuote call and is always cleared afterwards.
 */
package kd.scmc.ism.common.model.assist;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;

/**
 * 取价辅助基类：按缓存键批量取报价，缓存每个分录的报价结果或失败原因
 * <p>
 * 子类在 doQuote 中处理 cpBills 中待报价的分录，把结果写入 pricingResult，失败原因写入 failInfos
 * </p>
 */
public abstract class AbstractPrcingAssistant {

	protected static final Log log = LogFactory.getLog(AbstractPrcingAssistant.class);

	/**
	 * 本次待报价的分录：缓存键 -> 分录
	 */
	protected Map<String, CoupleSettleBillEntriesModel> cpBills = new HashMap<>(16);

	/**
	 * 报价结果：缓存键 -> (报价字段 -> 值)
	 */
	protected Map<String, Map<String, Object>> pricingResult = new HashMap<>(16);

	/**
	 * 报价失败原因：缓存键 -> 失败原因
	 */
	protected Map<String, String> failInfos = new HashMap<>(16);

	/**
	 * 分录的缓存键
	 */
	protected abstract String getCacheKey(CoupleSettleBillEntriesModel model);

	/**
	 * 对 cpBills 中的分录报价
	 */
	protected abstract void doQuote();

	/**
	 * 预加载：尚未报价的分录一次报价
	 *
	 * @param models 分录
	 */
	public void preLoad(Collection<CoupleSettleBillEntriesModel> models) {
		// A key that already has a result or a failure is skipped, so each key is quoted at most
		// once. Models that share a key collapse into the last one put.
		for (CoupleSettleBillEntriesModel model : models) {
			String cacheKey = getCacheKey(model);
			if (!isQuoted(cacheKey)) {
				cpBills.put(cacheKey, model);
			}
		}
		// Nothing new to quote, so doQuote is not called.
		if (cpBills.isEmpty()) {
			return;
		}
		try {
			// finally clears the batch even if doQuote throws, so a later call does not quote
			// leftover entries again.
			doQuote();
		} finally {
			cpBills.clear();
		}
	}

	/**
	 * 获取分录的报价字段值，未报价时先对该分录报价
	 *
	 * @param model 分录
	 * @param key 报价字段
	 * @return 报价值，报价失败或无该字段时返回 null
	 */
	public Object getQuoteValue(CoupleSettleBillEntriesModel model, String key) {
		String cacheKey = getCacheKey(model);
		// The same path as preLoad but for one entry, so a cold cache costs one doQuote call per
		// key.
		if (!isQuoted(cacheKey)) {
			cpBills.put(cacheKey, model);
			try {
				doQuote();
			} finally {
				cpBills.clear();
			}
		}
		Map<String, Object> quoteValues = pricingResult.get(cacheKey);
		// A failed quote leaves no entry in pricingResult, so null comes back here and getFailInfo
		// holds the reason.
		if (quoteValues == null) {
			return null;
		}
		return quoteValues.get(key);
	}

	/**
	 * 获取分录的报价字段值，值为空时返回默认值
	 */
	@SuppressWarnings("unchecked")
	public <T> T getQuoteValue(CoupleSettleBillEntriesModel model, String key, T defaultValue) {
		Object value = getQuoteValue(model, key);
		if (value == null) {
			return defaultValue;
		}
		// This is an unchecked cast, so a mismatched T only shows up as a ClassCastException where
		// the caller uses the value.
		return (T) value;
	}

	/**
	 * 获取分录的报价失败原因
	 */
	public String getFailInfo(CoupleSettleBillEntriesModel model) {
		return failInfos.get(getCacheKey(model));
	}

	private boolean isQuoted(String cacheKey) {
		// Failures count as quoted, so a key that failed is not tried again.
		return pricingResult.containsKey(cacheKey) || failInfos.containsKey(cacheKey);
	}
}
