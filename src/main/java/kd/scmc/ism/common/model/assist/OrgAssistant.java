/*
 * Reads an organisation's base currency and exchange rate table from a cache mapper it owns. Call
 * preLoadDatas first for batch loading, and both getters return 0 when nothing is found.
 */
package kd.scmc.ism.common.model.assist;

import java.util.Collection;
import java.util.Map;

import kd.scmc.ism.common.model.mapper.CurrencyAndExRateTableCacheMapper;

/**
 * 组织辅助：组织（核算主体）的本位币和汇率表
 */
public class OrgAssistant {

	private static final String BASE_CURRENCY = "baseCurrencyID";

	private static final String EXRATE_TABLE = "exchangeRateTableID";

	private CurrencyAndExRateTableCacheMapper currencyMapper = new CurrencyAndExRateTableCacheMapper();

	/**
	 * 预加载组织的本位币和汇率表
	 *
	 * @param orgIds 组织ID
	 */
	public void preLoadDatas(Collection<Long> orgIds) {
		currencyMapper.load(orgIds);
	}

	/**
	 * 组织的本位币，查询不到时为 0
	 */
	public long getOrgCurrency(Long orgId) {
		return getOrgInfo(orgId, BASE_CURRENCY);
	}

	/**
	 * 组织的汇率表，查询不到时为 0
	 */
	public long getOrgExrateTable(Long orgId) {
		return getOrgInfo(orgId, EXRATE_TABLE);
	}

	private long getOrgInfo(Long orgId, String key) {
		// A missing organisation and a missing key both give 0, so 0 is the "not found" value for
		// either getter.
		Map<String, Long> currencyAndExRateTable = currencyMapper.get(orgId);
		if (currencyAndExRateTable == null) {
			return 0L;
		}
		Long value = currencyAndExRateTable.get(key);
		return value == null ? 0L : value;
	}
}
