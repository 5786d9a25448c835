/*
 * Caches, per organization ID, the base currency and exchange rate table map from CurrencyHelper.
 * Misses are cached as null, so each organization is queried at most once.
 */
package kd.scmc.ism.common.model.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.scmc.ism.business.helper.CurrencyHelper;

/**
 * 组织（核算主体）的本位币和汇率表缓存
 * <pre>
 * 值为 {baseCurrencyID: 本位币ID, exchangeRateTableID: 汇率表ID}；组织没有核算信息时缓存为 null
 * </pre>
 */
public class CurrencyAndExRateTableCacheMapper extends AbstractMapper<Long, Map<String, Long>> {

	@Override
	protected List<Map<String, Long>> handle(Collection<Long> orgIds) {
		// Organizations are queried one at a time, even when load passes a batch.
		List<Map<String, Long>> results = new ArrayList<>(orgIds.size());
		for (Long orgId : orgIds) {
			Map<String, Long> currencyAndExRateTable = CurrencyHelper.getCurrencyAndExRateTable(orgId);
			// 查询不到也缓存，避免重复调用
			map.put(orgId, currencyAndExRateTable);
			// Null results are stored in map but left out of the returned list, so the list can be
			// shorter than the input.
			if (currencyAndExRateTable != null) {
				results.add(currencyAndExRateTable);
			}
		}
		return results;
	}
}
