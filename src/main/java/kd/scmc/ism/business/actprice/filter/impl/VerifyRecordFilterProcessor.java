/*
 * Removes from the filter input any bill entry that already appears in a verify record. process
 * picks the record entity from the source bill type and gathers each bill's entry ids. It then
 * reads bill and entry ids from both the record header and its entry rows, and unions the two
 * sets. Only pairs that were asked for are kept and passed to doFilter with the verify-record
 * message.
 */
package kd.scmc.ism.business.actprice.filter.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceBillInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.lang.ModelLang;

/**
 * 
 * VerifyRecordFilterProcessor:已生成核销下游过滤
 *
 */
public class VerifyRecordFilterProcessor extends AbstractFilterProcessor {
	
	@Override
	public void process(String entity, Map<Long, ActualPriceBillInfo> billInfos) {
		
		String recordEntity = null;
		// Only sales-out and purchase-in bills select a record entity, cal_salwfrecord and
		// cal_purwfrecord respectively.
		if("im_saloutbill".equals(entity)){
			recordEntity = "cal_salwfrecord";
		}else if("im_purinbill".equals(entity)){
			recordEntity = "cal_purwfrecord";
		}
		
		Map<Long, Set<Long>> vbillIds = new HashMap<Long, Set<Long>>(16);
		for(ActualPriceBillInfo billInfo : billInfos.values()){
			CommonUtils.mapGetSetValue(vbillIds, billInfo.getBillId()).addAll(billInfo.getEntries().keySet());
		}
		
		Map<Long, Set<Long>> verifyIdMap = new HashMap<Long, Set<Long>>(16);
		
		// Both data sets are closed by try-with-resources. The second query aliases its
		// entry-level columns to billid and billentryid so that its columns match the first for
		// the union.
		try(//主表IDs
			DataSet mainVerifyIds = QueryServiceHelper.queryDataSet("queryMainVerifyRecord", recordEntity,
					"billid, billentryid", new QFilter("billid", "in", vbillIds.keySet()).toArray(), null);
			//辅表IDs
			DataSet assistVerifyIds = QueryServiceHelper.queryDataSet("queryMainVerifyRecord", recordEntity,
					"entry.e_billid as billid, entry.e_billentryid as billentryid",
					new QFilter("entry.e_billid", "in", vbillIds.keySet()).toArray(), null);){
			
		
			// The union is closed in its own try. Any pair found by both queries lands in a Set
			// below, so it is stored once.
			try(DataSet resultIds = mainVerifyIds.union(assistVerifyIds)){
				for(Row mainVerifyId : resultIds){
					long billId = mainVerifyId.getLong("billid");
					long billentryid = mainVerifyId.getLong("billentryid");
					// The queries filter only by bill id, so records for other entries of the same
					// bill are skipped here; for example, bill 5 asked with {51} drops a record
					// row (5, 52).
					if(!vbillIds.get(billId).contains(billentryid)){
						continue;
					}
					CommonUtils.mapGetSetValue(verifyIdMap,billId).add(billentryid);
				}
			}
		}
		
		doFilter(ModelLang.billExistVerifyRecord(), billInfos, verifyIdMap);
	}

}
