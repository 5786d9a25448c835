/*
 * Loads light bill records and refreshes currency and exchange-rate data on a bill. getBillObjs
 * and getBillStatusInfo take ids grouped by entity name and load each group through
 * getSimpleBillInfo, which selects only id, status, main org and bill number as named in the
 * entity metadata. They key the results by primary key. handleBillCurInfo reads its field names
 * from the context's field mapping and gets the main org's base currency and rate table from a
 * cached mapper. It then writes the rate, base currency and table onto the bill.
 * getSrcBillFieldByMapping queries enabled field-mapping records for a source bill and returns the
 * source column mapped to a target key.
 */
package kd.scmc.ism.business.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.common.model.IsmBizContext;
import kd.scmc.ism.common.model.handler.BillFieldMapCfg;
import kd.scmc.ism.common.model.mapper.CurrencyAndExRateTableCacheMapper;
import kd.scmc.ism.common.model.mapper.DynamicObjectCacheMapper;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;

/**
 * <pre>
 * 	简单单据数据帮助类
 * </pre>
 */
public class BillBusinessHelper {

	public static Map<Long, DynamicObject> getBillObjs(Map<String, Set<Long>> entityToIds) {
		// All entity groups fill one map keyed by primary key, so a bill from a later group with
		// the same id replaces an earlier one.
		Map<Long, DynamicObject> billObjs = new HashMap<>(128);
		for (Map.Entry<String, Set<Long>> entryInfo : entityToIds.entrySet()) {
			DynamicObject[] bills = getSimpleBillInfo(entryInfo.getKey(), entryInfo.getValue());
			for (DynamicObject bill : bills) {
				billObjs.put(DynamicObjectUtil.getPkValue(bill), bill);
			}
		}
		return billObjs;
	}

	public static Map<Long, String> getBillStatusInfo(Map<String, Set<Long>> entityToIds) {
		// Same grouping as getBillObjs, but only the raw billstatus string is kept for each
		// primary key.
		Map<Long, String> billStatusInfo = new HashMap<>(128);
		for (Map.Entry<String, Set<Long>> entryInfo : entityToIds.entrySet()) {
			DynamicObject[] bills = getSimpleBillInfo(entryInfo.getKey(), entryInfo.getValue());
			for (DynamicObject bill : bills) {
				// PK , Status
				billStatusInfo.put(DynamicObjectUtil.getPkValue(bill), bill.getString("billstatus"));
			}
		}
		return billStatusInfo;
	}

	/**
	 * 获取简单单据信息
	 * 
	 * @param billentityType
	 * @param filter
	 * @return
	 */
	public static DynamicObject[] getSimpleBillInfo(String billentityType, QFilter filter) {
		BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(billentityType);
		// The select list comes from metadata keys rather than fixed names, so entities whose
		// status, org or number fields are named differently still load. An example is
		// "id,billstatus,org,billno".
		String selectProps = "id," + entityType.getBillStatus() + "," + entityType.getMainOrg() + ","
				+ entityType.getBillNo();
		// Only the four selected properties are requested, so callers should read no other fields
		// from these objects.
		DynamicObject[] bills = BusinessDataServiceHelper.load(billentityType, selectProps, filter.toArray());
		return bills;
	}

	/**
	 * @see #getSimpleBillInfo(String, QFilter)
	 * @param billentityType
	 * @param billIds
	 * @return
	 */
	public static DynamicObject[] getSimpleBillInfo(String billentityType, Collection<Long> billIds) {
		return getSimpleBillInfo(billentityType, new QFilter("id", "in", billIds));
	}

	/**
	 * <pre>
	 * 	汇率和基础币更新
	 * 	必须参数
	 * 		  "basecurrency", "exratetable",
	 * 			"settlecy", "exratedate","exchangerate"
	 * </pre>
	 * @param bill
	 */
	public static void handleBillCurInfo(DynamicObject bill, IsmBizContext bizContext) {
		// A null bill is a no-op.
		if (bill == null) {
			return;
		}
		DynamicObjectCacheMapper objectMapper = bizContext.getService(DynamicObjectCacheMapper.class);
		CurrencyAndExRateTableCacheMapper currencyAndExrateMapper = bizContext
				.getService(CurrencyAndExRateTableCacheMapper.class);
		ExRateCacheMapper exRateMapper = bizContext.getService(ExRateCacheMapper.class);
		BillFieldMapCfg billFieldMap = bizContext.getBillFieldMap();
		// The bill's type must be a MainEntityType; any other type throws ClassCastException at
		// this cast.
		MainEntityType billentityType = (MainEntityType) bill.getDynamicObjectType();
		String entityType = billentityType.getName();
		Map<String, String> srcBillDataMap = billFieldMap.getSrcBillDataMap(entityType);
		String mainOrgKey = billentityType.getMainOrg();
		String basCurrencyKey = srcBillDataMap.get("basecurrency");
		String exRateTableKey = srcBillDataMap.get("exratetable");
		String settleCurrencyKey = srcBillDataMap.get("settlecy");
		String exRateDateKey = srcBillDataMap.get("exratedate");
		String exRateKey = srcBillDataMap.get("exchangerate");
		// If any of the five required keys is missing, the method returns without writing. The
		// rate table key is optional and is checked only before its own write.
		if (StringUtils.isEmpty(basCurrencyKey) || StringUtils.isEmpty(settleCurrencyKey)
				|| StringUtils.isEmpty(exRateKey)|| StringUtils.isEmpty(mainOrgKey)|| StringUtils.isEmpty(exRateDateKey)) {
			return ;
		}
		DynamicObject settleCurrency = bill.getDynamicObject(settleCurrencyKey);
		long settleCurrencyId = DynamicObjectUtil.getPkValue(settleCurrency);
		DynamicObject mainBizOrg = bill.getDynamicObject(billentityType.getMainOrg());
		long mainBizOrgId = DynamicObjectUtil.getPkValue(mainBizOrg);
		// Base currency and rate table are looked up per main org id. An empty result returns
		// before any field is set, leaving the bill's rate and base currency as they were.
		Map<String, Long> currencyAndExrateTable = currencyAndExrateMapper.get(mainBizOrgId);
		if (CommonUtils.mapIsEmpty(currencyAndExrateTable)) {
			return ;
		}
		Long baseCurrencyId = currencyAndExrateTable.get("baseCurrencyID");
		Long exrateTableId = currencyAndExrateTable.get("exchangeRateTableID");
		Date exrateDate = bill.getDate(exRateDateKey);
		// The lookup takes the org's rate table, the settlement currency id, the base currency id
		// and the date read from the bill's mapped rate-date field.
		BigDecimal exRate = exRateMapper.getExRate(exrateTableId, settleCurrencyId, baseCurrencyId, exrateDate);
		bill.set(exRateKey, exRate);
		// The base currency is stored as the cached bd_currency object, not as a bare id.
		bill.set(basCurrencyKey, objectMapper.get("bd_currency", baseCurrencyId));
		if (StringUtils.isNotEmpty(exRateTableKey)) {
			bill.set(exRateTableKey,
					objectMapper.get("bd_exratetable", exrateTableId));
		}
	}

	/**
	 * <pre>
	 * 根据结算模式或者查询源单字段
	 * @param entityNumber
	 * @param settleModelKey
	 * @return
	 * </pre>
	 */
	public static String getSrcBillFieldByMapping(String entityNumber, String settleModelKey) {
		// An empty key returns null without querying.
		if (StringUtils.isEmpty(settleModelKey)) {
			return null;
		}
		QFilter filter = new QFilter("sourcebill", "=", entityNumber)
				.and("targetobj", "=", "ism_billmapcfg").and("bizapp", "=", "057C+RJ/1S7U")
				.and("isenable", "=", true);
		// Records flagged issysinit sort first, so when several records map the same target
		// column, the first one in that order wins.
		DynamicObjectCollection billFieldMapping = QueryServiceHelper.query("sbs_billfieldmapping",
				"colsmap.targetobjcol as targetobjcol, colsmap.sourcebillcol as sourcebillcol",
				filter.toArray(), "issysinit desc");
		if (billFieldMapping != null && !billFieldMapping.isEmpty()) {
			for (DynamicObject entry : billFieldMapping) {
				// The first row whose target column equals settleModelKey decides the result; if
				// no row matches, the method returns null.
				if (settleModelKey.equals(entry.getString("targetobjcol"))) {
					return entry.getString("sourcebillcol");
				}
			}
		}
		return null;
	}
	
}
