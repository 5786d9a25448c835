/*
 * Reads settlement price rows from ism_settlepricedetail for one price type and turns them into a
 * map from entry id to a list of values in GET_PRICE_INFO_BY_CAL order. The map also holds a
 * "fields" key listing those column names. getPriceInfoByCal builds a SettlePriceCalParamParser
 * from the parameters and runs up to two queries, one matching source and source-entry ids and one
 * matching supplier/demand source ids. It merges both answers into one map.
 * getChargePriceInfoByCal wraps it: its own parser converts the incoming parameters first and then
 * converts the merged result back.
 */
package kd.scmc.ism.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.common.model.entity.SettlePriceCalParamParser;
import kd.scmc.ism.common.model.entity.SettlePriceCalParamUpParser;

/**
 * 结算取价查询结果处理
 *
 */
public class SettlePriceQueryHelper {

	/**
	 * The order here fixes the index of each value in every result list and is also returned under
	 * "fields", so callers reading values by position depend on it.
	 */
	private static final String[] GET_PRICE_INFO_BY_CAL = {
			"pricetype",
			"settlepricesrc",
			"addnratio",
			"addnfixedprice",
			"settlecurrency",
			"settleunit",
			"settleprice",
			"settletaxprice",
			"result"
	};

	public static Map<Object, List<Object>> getChargePriceInfoByCal(List<Map<String,Object>> params,String type){
		SettlePriceCalParamUpParser parser = new SettlePriceCalParamUpParser(params);
		List<Map<String,Object>> convertParams = parser.getConvertParams();
		Map<Object, List<Object>> sourceResult = getPriceInfoByCal(convertParams, type);
		Map<Object, List<Object>> convertResult = parser.convertResult(sourceResult);
		// "fields" is added after convertResult, so the column list does not go through the
		// conversion.
		convertResult.put("fields", Arrays.asList(GET_PRICE_INFO_BY_CAL));
		return convertResult;
	}

	public static Map<Object, List<Object>> getPriceInfoByCal(List<Map<String,Object>> params,String type){
		SettlePriceCalParamParser paramParser = SettlePriceCalParamParser.build(params);
		Map<Object,List<Object>> result = new HashMap<>();
		// Each query runs only when the parser found ids of that kind; with none of either, the
		// result holds only "fields".
		if(!paramParser.getSrcEntryIds().isEmpty()){
			//line对应
			Map<Object, List<Object>> srcResult = getDatasBySrcInfos(params,paramParser,type);
			result.putAll(srcResult);
		}
		if(!paramParser.getSupAndDemSrcIds().isEmpty()){
			//line不对应
			Map<Object, List<Object>> srcResult = getDatasBySupDemSrcInfos(params,paramParser,type);
			// putAll overwrites keys already added, so an entry id found by both queries keeps the
			// supplier/demand values.
			result.putAll(srcResult);
		}
		result.put("fields", Arrays.asList(GET_PRICE_INFO_BY_CAL));
		return result;
	}

	private static Map<Object, List<Object>> getDatasBySrcInfos(List<Map<String,Object>> params,SettlePriceCalParamParser paramParser,String type) {
		QFilter filters = new QFilter("pricetype", "=", type);
		filters.and("srcid", "in", paramParser.getSrcIds());
		filters.and("srcentryid", "in", paramParser.getSrcEntryIds());
		Map<Object, List<Object>> result = new HashMap<>(params.size());
		// The DataSet is closed by try-with-resources when the loop ends or throws.
		try(DataSet ismQueryPriceInfo = QueryServiceHelper.queryDataSet("ism_queryPriceInfo", "ism_settlepricedetail", "srcid,srcentryid,pricetype,settlepricesrc,addnratio,addnfixedprice,settlecurrency,settleunit,settleprice,settletaxprice,result", filters.toArray(), null)) {
			for(Row row : ismQueryPriceInfo) {
				Long srcentryid = row.getLong("srcentryid");
				List<Object> values = new ArrayList<>(GET_PRICE_INFO_BY_CAL.length);
				for(String key : GET_PRICE_INFO_BY_CAL) {
					values.add(row.get(key));
				}
				// Keyed by srcentryid, so a later row with the same entry id replaces the earlier
				// one.
				result.put(srcentryid, values);
			}
		}
		return result;
	}

	private static Map<Object, List<Object>> getDatasBySupDemSrcInfos(List<Map<String,Object>> params,SettlePriceCalParamParser paramParser,String type) {
		QFilter filters = new QFilter("pricetype", "=", type);
		filters.and("srcid", "in", paramParser.getSupAndDemSrcIds());
		Map<Object, List<Object>> result = new HashMap<>(params.size());
		try(DataSet ismQueryPriceInfo = QueryServiceHelper.queryDataSet("ism_queryPriceInfo", "ism_settlepricedetail", "srcid,srcentryid,supplierentryid,demandentryid,pricetype,settlepricesrc,addnratio,addnfixedprice,settlecurrency,settleunit,settleprice,settletaxprice,result", filters.toArray(), null)) {
			for(Row row : ismQueryPriceInfo) {
				Long demEntryid = row.getLong("demandentryid");
				boolean isDem = paramParser.isDemContain(demEntryid);
				Long supEntryid = row.getLong("supplierentryid");
				boolean isSup = paramParser.isSupContain(supEntryid);
				// Rows whose demand and supplier entry ids are both unknown to the parser are
				// skipped; a row matching both is stored under both ids, sharing one list.
				if(isDem || isSup) {
					List<Object> values = new ArrayList<>(GET_PRICE_INFO_BY_CAL.length);
					for(String key : GET_PRICE_INFO_BY_CAL) {
						values.add(row.get(key));
					}
					if(isDem) {
						result.put(demEntryid, values);
					}
					if(isSup) {
						result.put(supEntryid, values);
					}
				}
			}
		}
		return result;
	}

}
