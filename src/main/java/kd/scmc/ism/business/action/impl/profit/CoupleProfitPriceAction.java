/*
 * Attaches grouped price details to the entries of price-difference settlement bills. It walks the
 * profit bill models and collects entries under a composite key. Transfer-in bills are keyed by
 * their source bill id. Purchase-in bills are keyed with a zero source id, and only entries that
 * have a group number and count as internal purchases are collected. It then queries settlement
 * price detail rows with price type "1", by source id and by group number. Each row whose key
 * matches collected entries is attached to them as couple price info.
 */
package kd.scmc.ism.business.action.impl.profit;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;

/**
 * 成组利润结算 单价 行为
 *
 */
public class CoupleProfitPriceAction extends AbstractProfitSettleAction {

	@Override
	protected void doAction() {

		// Maps a composite key of source id, supplier profit, demand profit, group number and
		// group sequence to the entries awaiting that group's price.
		final Map<String, List<ProfitBillEntryModel>> needCouplePricing = new HashMap<>();
        final Set<Long> srcBillIds = new HashSet<>(16);
        final Set<String> groupNums = new HashSet<>(16);
        final Set<String> cpEntities = new HashSet<>(16);
        final Map<String, ProfitBillModel> profitBillModels = this.getProfitBillModels();
        for (Map.Entry<String, ProfitBillModel> value : profitBillModels.entrySet()) {
        	
            ProfitBillModel model = value.getValue();
            
            String billEntityType = model.getBillEntityType();
            long supplierProfit = model.getSupplierProfit();
            long demandProfit = model.getDemandProfit();
            Collection<ProfitBillEntryModel> entries = model.getEntries();
            // Only transfer-in bills fall through to the source-id path; purchase-in bills are
            // collected here, and every other entity type is skipped.
            if (!"im_transinbill".equals(billEntityType)) {
            	// 根据成组号收集需要查询价格的分录
            	if ("im_purinbill".equals(billEntityType)) {
            		// P2P采购入库 -> 销售出库
            		cpEntities.add("im_saloutbill");
            		for (ProfitBillEntryModel entry : entries) {
            			String groupNum = (String) entry.getValue("groupnumber");
            			String groupSeq = (String) entry.getValue("groupseq");
            			// 有成组号且为内部采购
            			if (!StringUtils.isEmpty(groupNum) && checkInterPur(entry.getObj())) {
            				// Zero stands in for the source id because the group-number lookup
            				// rebuilds keys with 0L and ignores the row's source id.
            				String key = this.buildKey(0L, supplierProfit, demandProfit, groupNum, groupSeq);
            				CommonUtils.mapGetListValue(needCouplePricing, key).add(entry);
            				groupNums.add(groupNum);
            			}
            		}
            	}
            	continue;
            }
            
            // Transfer-in bills without a source entity are skipped. Their entries are collected
            // even when the group number is empty, in which case the key holds "null".
            String srcEntity = (String) model.getValue("srcbillentity");
            if (StringUtils.isNotEmpty(srcEntity)) {
                Long srcBillId = (Long) model.getValue("srcbillid");
                for (ProfitBillEntryModel entry : entries) {
                	String groupNum = (String) entry.getValue("groupnumber");
                	String groupSeq = (String) entry.getValue("groupseq");
                	String key = this.buildKey(srcBillId, supplierProfit, demandProfit, groupNum, groupSeq);
                	CommonUtils.mapGetListValue(needCouplePricing, key).add(entry);
                }
                srcBillIds.add(srcBillId);
            }
        }
        // Nothing was collected, so both queries are skipped.
        if (needCouplePricing.isEmpty()) {
        	return ;
        }

        if (!srcBillIds.isEmpty()) {
        	log.info("按源单id查询成组信息："+srcBillIds);
        	// Both lookups only take rows with price type "1".
        	QFilter filter = new QFilter("srcid", "in", srcBillIds);
        	filter.and("pricetype","=","1");
        	this.handleCouplePricingBySrcId(needCouplePricing, filter);
        }
        if (!groupNums.isEmpty()) {
        	log.info("按成组号查询成组信息："+groupNums);
        	QFilter filter = new QFilter("groupnumber", "in", groupNums);
        	// Limits rows to the source types gathered for purchase-in bills, so only sales-out
        	// rows are matched.
        	filter.and("sourcetype", "in", cpEntities);
        	filter.and("pricetype","=","1");
        	this.handleCouplePricingByGroupNum(needCouplePricing, filter);
        }
	}
	
	/**
	 * 根据源单id查询成组信息
	 * 
	 * @param needCouplePricing
	 * @param filter
	 */
	private void handleCouplePricingBySrcId(Map<String, List<ProfitBillEntryModel>> needCouplePricing, QFilter filter) {
    	DynamicObjectCollection results = QueryServiceHelper.query("ism_settlepricedetail",
                "id,srcid,groupseq,groupnumber,supply,demand," +
                "priceruletype,pricerule,ruleentryid," +
                "settlepricesrc,addnratio,addnfixedprice," +
                "currency,unit,price,taxandprice,costamount," +
                "settlecurrency,settleunit,settleprice,settletaxprice," +
                "taxrate,result,exratedate,failreason",
                filter.toArray());
    	for (DynamicObject result : results) {
    		long srcId = result.getLong("srcid");
        	long supply = result.getLong("supply");
        	long demand = result.getLong("demand");
        	String groupseq = result.getString("groupseq");
        	String groupnumber = result.getString("groupnumber");
        	// Rows are matched back to entries by rebuilding the same key from the row's own
        	// fields; a row with no collected entries is ignored.
        	List<ProfitBillEntryModel> entryModels = needCouplePricing.get(
        			this.buildKey(srcId, supply, demand, groupnumber, groupseq));
        	if (entryModels != null) {
        		for (ProfitBillEntryModel entryModel : entryModels) {
        			entryModel.setCouplePriceInfo(result);
        		}
        	}
		}
	}
	
	/**
	 * 根据成组号查询成组信息
	 * 
	 * @param needCouplePricing
	 * @param filter
	 */
	private void handleCouplePricingByGroupNum(Map<String, List<ProfitBillEntryModel>> needCouplePricing, QFilter filter) {
    	DynamicObjectCollection results = QueryServiceHelper.query("ism_settlepricedetail",
                "id,srcid,groupseq,groupnumber,supply,demand," +
                "priceruletype,pricerule,ruleentryid," +
                "settlepricesrc,addnratio,addnfixedprice," +
                "currency,unit,price,taxandprice,costamount," +
                "settlecurrency,settleunit,settleprice,settletaxprice," +
                "taxrate,result,exratedate,failreason",
                filter.toArray());
    	for (DynamicObject result : results) {
    		long srcId = result.getLong("srcid");
        	long supply = result.getLong("supply");
        	long demand = result.getLong("demand");
        	String groupseq = result.getString("groupseq");
        	String groupnumber = result.getString("groupnumber");
        	List<ProfitBillEntryModel> entryModels = needCouplePricing.get(
        			this.buildKey(0L, supply, demand, groupnumber, groupseq));
        	if (entryModels != null) {
        		for (ProfitBillEntryModel entryModel : entryModels) {
        			// A row whose source id equals the entry's own bill id is skipped, so an entry
        			// never takes price info recorded from its own bill.
        			if (srcId != entryModel.getBillModel().getId()) {
        				entryModel.setCouplePriceInfo(result);
        			}
        		}
        	}
		}
	}
	
	/**
	 * 构建key
	 */
	private String buildKey(long srcId, long supplierProfit, long demandProfit, String groupNum, String groupSeq){
        // For example, source id 0, supplier profit 11, demand profit 22, group "G1" and sequence
        // "1" give "0_11_22_G1_1".
        return String.format("%s_%s_%s_%s_%s", srcId, supplierProfit, demandProfit, groupNum, groupSeq);
    }

	private boolean checkInterPur(DynamicObject billDatas) {

		// 非物流单据且非虚单时，按供应商是否内部公司判断
		if(!billDatas.getBoolean("billentry.logisticsbill") && !billDatas.getBoolean("isvirtualbill")){
			return billDatas.getBoolean("supplier.chkisinternalcompany");
		}
		return false;
		
	}
	
}
