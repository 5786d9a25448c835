/*
 * Looks up the base currency and exchange-rate table for an org's accounting company, and converts
 * amounts by a rate. getCurrencyAndExRateTable resolves the company through OrgHelper and then
 * asks BaseDataServiceHelper for its accounting info. exrateExchange divides or multiplies an
 * amount by a rate at a fixed scale.
 */
package kd.scmc.ism.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;

/**
 * 货币汇率工具类
 * 
 *
 */
public class CurrencyHelper {

	private CurrencyHelper() {
		// 隐藏默认构造器
	}

	private static final Log log = LogFactory.getLog(CurrencyHelper.class);

	public static final String CURRENCY_DT = "bd_currency";

	public static final String EXRATETABLE_DT = "bd_exratetable";

	/** 本位币 */
	public static final String BASECURRRENCY = "baseCurrencyID";

	/** 汇率表 */
	public static final String EXRATETABLE = "exchangeRateTableID";

	/** 汇率基表 */
	public static final String EXRATE_DT = "bd_exrate_tree";

	/** 记账本位币 */
	public static final String EXRATE_ORGCUR = "orgcur";

	/** 币别 */
	public static final String EXRATE_CUR = "cur";

	/** 汇率表 */
	public static final String EXRATE_EXCTABLE = "exctable";

	/** 汇率 */
	public static final String EXRATE_EXCVAL = "excval";

	/***
	 * 通过组织的核算主体，获取本位币和汇率表
	 *
	 * @param orgId
	 * @return
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {

		// 获取核算主体(需求组织 核算主体 财务组织) 判空
		Long accountingOrgId = orgId;
		// A null or 0 org id, a company lookup without an id, or empty accounting info all give
		// null rather than an empty map.
		if (accountingOrgId == null || accountingOrgId.equals(0L)) {
			return null;
		}
		// 获取需求组织的核算主体
		Map<String, Object> mapOrg = OrgHelper.getCompanyByOrg(accountingOrgId, Boolean.FALSE, Boolean.TRUE);
		if (mapOrg == null || mapOrg.get("id") == null) {
			return null;
		}
		log.info("通过接口获取需求组织的核算主体：" + mapOrg);
		Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
		if (map == null || map.isEmpty()) {
			return null;
		}
		log.info("通过接口获取核算主体的本位币和汇率表：" + map);
		return map;
	}

	public static BigDecimal exrateExchange(BigDecimal srcDecimal, String exhangeType, BigDecimal exChangeRate) {
		// Uses ten decimal places unless the caller passes a precision.
		return exrateExchange(srcDecimal, exhangeType, exChangeRate, 10);
	}

	/***
	 * 金额汇率折算
	 *
	 * @param srcDecimal   被转换金额
	 * @param exhangeType  汇率表类型 为1的时候表示基准货币 金额/汇率否则反之
	 * @param exChangeRate 汇率
	 * @param precision    精度
	 * @return
	 */
	public static BigDecimal exrateExchange(BigDecimal srcDecimal, String exhangeType, BigDecimal exChangeRate,
			int precision) {
		// Type "1" divides: 100 at rate 7 gives 14.2857142857 with HALF_UP at scale 10. A null or
		// zero rate gives zero instead of failing.
		if ("1".equals(exhangeType)) {
			if (exChangeRate == null || BigDecimal.ZERO.compareTo(exChangeRate) == 0) {
				return BigDecimal.ZERO;
			}
			return srcDecimal.divide(exChangeRate, precision, RoundingMode.HALF_UP);
		} else {
			// Any other type multiplies, and a missing rate counts as 1, so 100 with no rate
			// becomes 100.0000000000 at scale 10.
			if (exChangeRate == null) {
				exChangeRate = BigDecimal.ONE;
			}
			return srcDecimal.multiply(exChangeRate).setScale(precision, BigDecimal.ROUND_HALF_UP);
		}
	}

}
