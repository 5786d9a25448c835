/*
 * Recomputes entry amounts on purchase-in and sales-out bills from actual-cost couple infos, then
 * carries purchase results over to the linked sales-out entries. The handler keeps the two bill
 * arrays given at construction and an exchange-rate mapper shared by amtExchange and the field
 * sync. handleSupplierBaseGenRecal writes sales-out entries from supplier-side infos and then sets
 * amount precision on those infos. handleDemandBaseGenRecal writes purchase entries from
 * demand-side infos and records which sales-out entry each one feeds. It then syncs every value,
 * or copies prices and reruns the tax algorithm where base quantities differ. Both methods edit
 * the given DynamicObjects in place and save nothing.
 */
package kd.scmc.ism.business.actprice.recal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ism.business.helper.CurrencyHelper;
import kd.scmc.ism.business.helper.algorithm.TaxAlgorithmForBotp;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;
import kd.scmc.ism.common.model.entity.actualprice.AcutalPriceCoupleInfo;
import kd.scmc.ism.common.model.mapper.ExRateCacheMapper;
import kd.scmc.ism.common.utils.CommonUtils;

/**
 * 
 * BillRecalHandler: 单据重新计算处理
 *
 */
public class BillRecalHandler {
	
	/**
	 * Used for quotation and rate lookups in amtExchange, and handed to each
	 * EntryDecimalFieldSync, across all bills this instance handles.
	 */
	private ExRateCacheMapper exRateMapper = new ExRateCacheMapper();
	private DynamicObject[] purinBills = null;
	private DynamicObject[] salOutBills = null;
	
	/**
	 * Each handler checks its own array for null and returns early, so either array may be absent.
	 */
	public BillRecalHandler(DynamicObject[] purinBills,DynamicObject[] salOutBills){
		this.purinBills = purinBills;
		this.salOutBills = salOutBills;
	}

	/**
	 * 处理销售出库单分录的金额计算
	 * supplierCoupleInfos:对应的供应方信息
	 **/
	public void handleSupplierBaseGenRecal(List<AcutalPriceCoupleInfo> supplierCoupleInfos) {
		// With no sales-out bills or no infos, nothing is written and no precision is set.
		if(salOutBills == null || supplierCoupleInfos.isEmpty()){
			return;
		}
		//entryId->AcutalPriceCoupleInfo
		Map<Long,AcutalPriceCoupleInfo> infoMap = new HashMap<Long,AcutalPriceCoupleInfo>(16);
		//币别信息，后续获取精度
		Set<Long> curIds = new HashSet<Long>();
		for(AcutalPriceCoupleInfo demandCoupleInfo : supplierCoupleInfos){
			// Keyed by supplier-side entry id; if two infos share an entry id, the later one wins.
			infoMap.put(demandCoupleInfo.getSupInfo().getEntryId(), demandCoupleInfo);
			if(demandCoupleInfo.isAmtIsCalc()){//金额需计算时，收集币别以获取精度
				curIds.add(demandCoupleInfo.getCurrencyId());
			}
		}

		for(DynamicObject salOutBill : salOutBills){
			
			salOutBill.getLong("id");
			// A new calculator per bill, since currency and rate settings come from each bill.
			EntryAlgoritmCaculator calculator = new EntryAlgoritmCaculator();
			
			//结算币别信息
			DynamicObject settleCurrency = salOutBill.getDynamicObject("settlecurrency");
			//基本币别信息
			DynamicObject baseCurrency = salOutBill.getDynamicObject("currency");
			calculator.seCurrencyInfo(settleCurrency,baseCurrency);
			
			//汇率信息
			String quotation = salOutBill.getString("quotation");
			BigDecimal exrate = salOutBill.getBigDecimal("exchangerate");
			calculator.setExrateInfo(quotation, exrate);
			
			DynamicObjectCollection entries = salOutBill.getDynamicObjectCollection("billentry");
			
			for(DynamicObject entry : entries){
				long entryId = entry.getLong("id");
				AcutalPriceCoupleInfo coupleInfo = infoMap.get(entryId);
				if(coupleInfo == null){
					continue;
				}
				//金额，全部转换为本位币
				BigDecimal actCost = amtExchange(coupleInfo,baseCurrency, salOutBill);
				calculator.setAmountInfo(entry, actCost,false);
			}
		}
		
		//在缓存加载币别信息
		if(!curIds.isEmpty()){
			// Precision is loaded after the entries are written, so setAmountInfo above runs
			// without it; the value lands only on the couple infos.
			Map<Object, DynamicObject> curObjMap = BusinessDataServiceHelper.loadFromCache("bd_currency",
					"id, amtprecision",new QFilter("id", "in", curIds.toArray()).toArray());
			
			for(AcutalPriceCoupleInfo demandCoupleInfo : supplierCoupleInfos){
				DynamicObject curObj = curObjMap.get(demandCoupleInfo.getCurrencyId());
				// Infos whose currency is not found in the cache keep their current precision.
				if(curObj != null){
					demandCoupleInfo.setAmtPrec(curObj.getInt("amtprecision"));
				}
			}
		}

	}
	
	
	/**
	 * 处理采购入库单分录的金额计算，并同步到对应的销售出库单分录
	 * demandCoupleInfos:对应的需求方信息
	 **/
	public void handleDemandBaseGenRecal(List<AcutalPriceCoupleInfo> demandCoupleInfos) {
		if(purinBills == null || demandCoupleInfos.isEmpty()){
			return;
		}

		Map<Long,AcutalPriceCoupleInfo> infoMap = new HashMap<Long,AcutalPriceCoupleInfo>(16);
		for(AcutalPriceCoupleInfo demandCoupleInfo : demandCoupleInfos){
			// Keyed by demand-side entry id, the purchase-in entry this info applies to.
			infoMap.put(demandCoupleInfo.getDemInfo().getEntryId(), demandCoupleInfo);
		}

		// Maps supplier bill id, then purchase bill id, then supplier entry id, to the purchase
		// entry that feeds that sales-out entry.
		Map<Long,Map<Long,Map<Long, DynamicObject>>> supplierSyncInfos = new HashMap<Long,Map<Long,Map<Long, DynamicObject>>>(16);
		
		Map<Long,DynamicObject> idToPurinBillObj = new HashMap<Long,DynamicObject>(16);

		for(DynamicObject purinBill : purinBills){
			
			long id = purinBill.getLong("id");
			// Kept so that each purchase bill can be found again when currency info is set for the
			// sync below.
			idToPurinBillObj.put(id, purinBill);
			EntryAlgoritmCaculator calculator = new EntryAlgoritmCaculator();
			
			//结算币别信息
			DynamicObject settleCurrency = purinBill.getDynamicObject("settlecurrency");
			//基本币别信息
			DynamicObject baseCurrency = purinBill.getDynamicObject("currency");
			calculator.seCurrencyInfo(settleCurrency,baseCurrency);
			
			//汇率信息
			String quotation = purinBill.getString("quotation");
			BigDecimal exrate = purinBill.getBigDecimal("exchangerate");
			calculator.setExrateInfo(quotation, exrate);
			
			//含税设置
			calculator.setHasTax(purinBill.getBoolean("istax"));
			
			DynamicObjectCollection entries = purinBill.getDynamicObjectCollection("billentry");
			
			for(DynamicObject entry : entries){
				long entryId = entry.getLong("id");
				AcutalPriceCoupleInfo coupleInfo = infoMap.get(entryId);
				if(coupleInfo == null){
					continue;
				}
				//金额，全部转换为本位币
				BigDecimal actCost = amtExchange(coupleInfo,baseCurrency, purinBill);
				calculator.setAmountInfo(entry, actCost,true);
				ActualPriceEntryInfo supInfo = coupleInfo.getSupInfo();
				// An info without a supplier side updates only the purchase entry and links
				// nothing.
				if(supInfo != null) {
					long supBillId = supInfo.getBillId();
					long supEntryId = supInfo.getEntryId();
					Map<Long,Map<Long, DynamicObject>> demandIdInfo = CommonUtils.mapGetMapValue(supplierSyncInfos, supBillId);
					
					Map<Long, DynamicObject> supEntryIdToDemandObj = CommonUtils.mapGetMapValue(demandIdInfo, id);

					// If two purchase entries of one bill point at the same supplier entry, the
					// later one replaces the earlier.
					supEntryIdToDemandObj.put(supEntryId, entry);
				}
			}
		}
		
		// The sync stage needs sales-out bills and at least one recorded link.
		if(salOutBills == null || supplierSyncInfos.isEmpty()){
			return;
		}
		
		for(DynamicObject salOutBill : salOutBills){
			
			DynamicObjectCollection entries = salOutBill.getDynamicObjectCollection("billentry");
			
			// Lets linked sales-out entries be looked up by id within this bill.
			Map<Long, DynamicObject> entryIdMap = new HashMap<Long, DynamicObject>(entries.size());
			for(DynamicObject entry : entries){
				long entryId = entry.getLong("id");
				entryIdMap.put(entryId, entry);
			}
			
			Long billId = salOutBill.getLong("id");

			Map<Long,Map<Long, DynamicObject>> demandIdInfo = supplierSyncInfos.get(billId);
			if(demandIdInfo == null || demandIdInfo.isEmpty()) {
				continue;
			}
			Set<Long> qtyRecalEntryIds = new HashSet<Long>(16);
			for(Map.Entry<Long,Map<Long,DynamicObject>> longMapEntry : demandIdInfo.entrySet()){
				DynamicObject purinBillObj = idToPurinBillObj.get(longMapEntry.getKey());
				// One sync object per purchase bill, because its currency info comes from that
				// purchase bill paired with this sales-out bill.
				EntryDecimalFieldSync deimalSync = new EntryDecimalFieldSync();
				deimalSync.initCurrencyInfo(purinBillObj, salOutBill, exRateMapper);
				Map<Long, DynamicObject> supEntryIdToDemandObj = longMapEntry.getValue();
				
				for(Map.Entry<Long, DynamicObject> salIdToPurIds : supEntryIdToDemandObj.entrySet()){
					Long salOutEntryId = salIdToPurIds.getKey();
					DynamicObject purInEntryObj = salIdToPurIds.getValue();
					DynamicObject salOutEntryObj = entryIdMap.get(salOutEntryId);
					BigDecimal purEntryQty = purInEntryObj.getBigDecimal("baseqty");
					BigDecimal salOutEntryQty = salOutEntryObj.getBigDecimal("baseqty");
					// compareTo treats values that differ only in scale as equal, for example 2
					// and 2.00. On a quantity mismatch only prices are copied and the entry is
					// queued for recalculation; otherwise deimalSync copies all values.
					if(purEntryQty.compareTo(salOutEntryQty) != 0){
						EntryDecimalFieldSync.snycEntryPriceValues(salOutEntryObj, purInEntryObj);
						qtyRecalEntryIds.add(salOutEntryId);
						continue;
					}
					deimalSync.snycEntryValues(purInEntryObj, salOutEntryObj);
				}
				
			}

			if(!qtyRecalEntryIds.isEmpty()){
				// The queued entries are recomputed in one call per sales-out bill.
				new TaxAlgorithmForBotp(salOutBill).reCalFields(qtyRecalEntryIds);
			}
		}
		
	}
	
	
	/**
	 * Returns the info's actual cost unchanged when its currency equals the bill's base currency.
	 * Otherwise it looks up the quotation and rate through exRateMapper, using the bill's
	 * exchange-rate table and rate date, and converts the cost with CurrencyHelper.
	 */
	private BigDecimal amtExchange(AcutalPriceCoupleInfo coupleInfo,
			DynamicObject baseCurrency,DynamicObject billInfo) {
		
		BigDecimal actCost = coupleInfo.getActCost();
		long currencyId = coupleInfo.getCurrencyId();
		long baseCurId = baseCurrency.getLong("id");
		
		if (currencyId == baseCurId) {
			return actCost;
		}

		DynamicObject exrateTable = billInfo.getDynamicObject("exratetable");
		long exrateTableId = exrateTable.getLong("id");
		
		Date exratedate = billInfo.getDate("exratedate");

		String quotation = exRateMapper.getQuotation(exrateTableId, currencyId, baseCurId, exratedate);
		BigDecimal exrate = exRateMapper.getExRate(exrateTableId, currencyId, baseCurId, exratedate);
		return CurrencyHelper.exrateExchange(actCost, quotation, exrate);
	}

	
}
