/*
 * Reprices settle-bill entry pairs that use actual cost. Each supply/demand pair becomes an
 * AcutalPriceCoupleInfo. Supply-only pairs also get their row from the ism_settlepricedetail
 * query, and CalPricingHelper then prices them in a purchase-side and a sales-side list. For each
 * successful pair, pricing and settle info is written back to its group. The demand line's amount
 * fields are recomputed from the actual cost and synced to the linked supply line. When base
 * quantities differ, the supply line first gets unit prices and is then batch-recalculated through
 * AlgorithmHelper. Pairs that are not priced successfully mark their result failed.
 */
package kd.scmc.ism.business.repricing.pipeline.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.scmc.ism.business.actprice.CalPricingHelper;
import kd.scmc.ism.business.actprice.recal.EntryAlgoritmCaculator;
import kd.scmc.ism.business.actprice.recal.EntryDecimalFieldMapSync;
import kd.scmc.ism.business.repricing.args.BillEntryKey;
import kd.scmc.ism.business.repricing.args.BillEntryPairGroup;
import kd.scmc.ism.business.repricing.entity.RePricingPairEntry;
import kd.scmc.ism.business.repricing.entity.RePricingResult;
import kd.scmc.ism.common.model.entity.actualprice.ActualPriceEntryInfo;
import kd.scmc.ism.common.model.entity.actualprice.AcutalPriceCoupleInfo;
import kd.scmc.ism.common.model.pricetable.PricingInfo;
import kd.scmc.ism.common.model.pricetable.SettlePricingInfo;
import kd.scmc.ism.common.utils.tuple.IsmPair;
import kd.scmc.ism.lang.ModelLang;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 更新实际成本
 */
public class RePricingActCostStep extends AbstractRePricingStep {
	/**
	 * Maps an entry id to its model, for toEntryInfo to read baseqty. It is filled by
	 * initEntryModelMap and never cleared in this class, so a second doExecute on the same
	 * instance keeps earlier ids, and a repeated id is replaced by the later put.
	 */
	private Map<Long, SettleBillEntryModel> entryModelMap = new HashMap<>(16);
	/**
	 * One tag with two uses: the source of every PricingInfo built here, and the settlepricesrc
	 * filter when reading supply price tables.
	 */
	private static final String SETTLE_SOURCE_ACP = "acp";

	@Override
	protected void doExecute() {
		List<RePricingResult> actCostResults = context.getActCostResults();
		if (actCostResults.isEmpty()) {
			return;
		}

		// Must run before buildCoupleInfos, because toEntryInfo looks up base quantities in
		// entryModelMap and would leave them unset otherwise.
		initEntryModelMap();

		// 构建价格计算的 ActualPriceCoupleInfo 并与对应的结果配对
		List<IsmPair<AcutalPriceCoupleInfo, RePricingResult>> coupleInfoPairs =
			this.buildCoupleInfos(actCostResults);

		// 填充供应关联分录信息（失败的对不填充价格表）
		fillSupplierCoupleInfos(coupleInfoPairs);

		// Infos whose entity check failed are never added to coupleInfoPairs, so they reach
		// neither list and are not priced.
		List<AcutalPriceCoupleInfo> purBillPricingInfos = new ArrayList<>(16);
		List<AcutalPriceCoupleInfo> salBillPricingInfos = new ArrayList<>(16);
		// The split uses the same test as fillSupplierCoupleInfos. Supply without demand goes to
		// the sales side. Both sides, or demand only, goes to the purchase side.
		for (IsmPair<AcutalPriceCoupleInfo, RePricingResult> pair : coupleInfoPairs) {
			AcutalPriceCoupleInfo coupleInfo = pair.getKey();
			if (coupleInfo.getSupInfo() != null && coupleInfo.getDemInfo() == null) {
				salBillPricingInfos.add(coupleInfo);
			} else {
				purBillPricingInfos.add(coupleInfo);
			}
		}

		// 实际成本定价：仅有供应行的按销售侧计算，其余按采购侧计算
		CalPricingHelper.handleActualPricing(purBillPricingInfos, salBillPricingInfos);
		// Amount precision is filled only for the sales-side list, after pricing, so it does not
		// feed into the pricing above.
		handleSupplierPrec(salBillPricingInfos);

		// 按单据分组
		Map<String, List<RePricingResult>> billGroups = this.groupByBillPrefixKey(actCostResults);

		// 收集需要 qtybase 重算的供应单行 <供应单ID, <供应单分录ID, Pair>>
		Map<Long, Map<Long, IsmPair<RePricingPairEntry, RePricingResult>>> qtyBaseRecal = new HashMap<>(16);

		// The calculators and the sync are created per bill group. Each is built from the bill of
		// the first entry in the group that needs it and reused for every later entry in that
		// group.
		for (List<RePricingResult> value : billGroups.values()) {
			EntryAlgoritmCaculator purinCalculator = null;
			// 供需同步计算器，首次使用时按供需单据币别初始化
			EntryDecimalFieldMapSync sync = null;
			EntryAlgoritmCaculator saloutCalculator = null;

			for (RePricingResult rePricingResult : value) {
				for (RePricingPairEntry pairEntry : rePricingResult.getCoupleEntryModelMap().values()) {
					AcutalPriceCoupleInfo actualPriceCoupleInfo = pairEntry.getActualPriceCoupleInfo();
					// This reads the info stored on the pair by buildCoupleInfos. Infos carrying a
					// validation fail reason come here too, and if they are not marked successful
					// their reason is reported at the else branch.
					if (actualPriceCoupleInfo.isPricingSuccess()) {
						// 写回定价信息
						setGroupPricingInfo(rePricingResult.getSource(), actualPriceCoupleInfo);

						SettleBillEntryModel demInfo = pairEntry.getDemEntryModel();
						if (demInfo != null) {
							// 按实际成本反算需求行金额字段
							if (purinCalculator == null) {
								DynamicObject purinBill = demInfo.getBillModel().getObj();
								purinCalculator = new EntryAlgoritmCaculator();
								DynamicObject settleCurrency = purinBill.getDynamicObject("settlecurrency");
								DynamicObject baseCurrency = purinBill.getDynamicObject("currency");
								purinCalculator.seCurrencyInfo(settleCurrency, baseCurrency);
								String quotation = purinBill.getString("quotation");
								BigDecimal exrate = purinBill.getBigDecimal("exchangerate");
								purinCalculator.setExrateInfo(quotation, exrate);
								purinCalculator.setHasTax(purinBill.getBoolean("istax"));
							}
							// The actual cost is converted with the currency, quote and rate taken
							// from the purchase-in bill above. calculateAmountInfo then derives
							// the demand line's amount fields. The flag is true here and false on
							// the supply-only path.
							BigDecimal actCost = purinCalculator.amtExchange(actualPriceCoupleInfo);
							Map<String, Object> calculateAmountInfo =
								purinCalculator.calculateAmountInfo(demInfo.getObj(), actCost, true);
							// 记录需求行重算结果
							pairEntry.getDemandBillEntryKey().setRecalInofs(calculateAmountInfo);
							SettleBillEntryModel supEntryModel = pairEntry.getSupEntryModel();
							if (supEntryModel != null) {
								// 同步到供应行，按供需基本数量是否一致区分处理
								if (sync == null) {
									sync = new EntryDecimalFieldMapSync();
									sync.initCurrencyInfo(demInfo.getBillModel().getObj(),
										supEntryModel.getBillModel().getObj(), context.getExRateMapper());
								}
								DynamicObject supEntry = supEntryModel.getObj();
								BigDecimal supDecimal = supEntry.getBigDecimal("baseqty");
								BigDecimal demDecimal = demInfo.getObj().getBigDecimal("baseqty");
								// compareTo ignores scale, so 10 and 10.00 count as equal and take
								// the direct amount sync. 10 against 8 takes the price-only path.
								if (supDecimal.compareTo(demDecimal) == 0) {
									// qtybase 相等，直接金额反算供应行
									Map<String, Object> syncAmountInfo =
										sync.calculateSyncValues(calculateAmountInfo, supEntryModel.getBillEntityType());
									pairEntry.getSupplyBillEntryKey().setRecalInofs(syncAmountInfo);
								} else {
									// qtybase 不等，先同步单价，收集后续 qtybase 重算
									EntryDecimalFieldMapSync sync1 = sync;
									Map<String, Object> syncPriceInfo =
										EntryDecimalFieldMapSync.calculatePriceValues(calculateAmountInfo);
									// 记录供应行单价同步结果
									pairEntry.getSupplyBillEntryKey().setRecalInofs(syncPriceInfo);
									// 立即应用到对象以便后续qtybase重算
									for (Map.Entry<String, Object> entry : syncPriceInfo.entrySet()) {
										supEntry.set(entry.getKey(), entry.getValue());
									}
									BillEntryKey supplyBillEntryKey = pairEntry.getSupplyBillEntryKey();
									// Keyed by supply bill id, then supply entry id. A second pair
									// that points at the same supply entry replaces the first.
									qtyBaseRecal.computeIfAbsent(supplyBillEntryKey.getBillId(), k -> new HashMap<>())
										.put(supplyBillEntryKey.getEntryId(), new IsmPair<>(pairEntry, rePricingResult));
								}
							}
						} else {
							// 仅有供应行：按实际成本反算供应行金额字段
							SettleBillEntryModel supInfo = pairEntry.getSupEntryModel();
							if (saloutCalculator == null) {
								DynamicObject saloutBill = supInfo.getBillModel().getObj();
								saloutCalculator = new EntryAlgoritmCaculator();
								DynamicObject settleCurrency = saloutBill.getDynamicObject("settlecurrency");
								DynamicObject baseCurrency = saloutBill.getDynamicObject("currency");
								saloutCalculator.seCurrencyInfo(settleCurrency, baseCurrency);
								String quotation = saloutBill.getString("quotation");
								BigDecimal exrate = saloutBill.getBigDecimal("exchangerate");
								saloutCalculator.setExrateInfo(quotation, exrate);
								saloutCalculator.setHasTax(saloutBill.getBoolean("istax"));
							}
							BigDecimal actCost = saloutCalculator.amtExchange(actualPriceCoupleInfo);
							Map<String, Object> calculateAmountInfo =
								saloutCalculator.calculateAmountInfo(supInfo.getObj(), actCost, false);
							pairEntry.getSupplyBillEntryKey().setRecalInofs(calculateAmountInfo);
						}
					} else {
						// A pair that is not successful fails the whole RePricingResult with that
						// pair's reason. Other pairs of the same result are still processed.
						rePricingResult.fail(actualPriceCoupleInfo.getFailReason());
					}
				}
			}
		}

		// 对收集到的供应单分录执行 qtybase 重算
		if (!qtyBaseRecal.isEmpty()) {
			// This must run after the group loop, since every entry in the map needs its synced
			// prices already set on its object.
			this.qtyBaseRecalculate(qtyBaseRecal);
		}
	}

	/**
	 * 按分录ID索引各 SettleBillEntryModel，供 toEntryInfo 取基本数量。
	 */
	private void initEntryModelMap() {
		Map<String, CoupleSettleBillsModel> coupleBillModels = context.getCoupleBillModels();
		for (CoupleSettleBillsModel coupleModel : coupleBillModels.values()) {
			for (CoupleSettleBillEntriesModel entryModel : coupleModel.getEntries()) {
				List<SettleBillEntryModel> models = entryModel.getModels();
				for (SettleBillEntryModel model : models) {
					// A model id seen in more than one couple model keeps the last one visited.
					entryModelMap.put(model.getId(), model);
				}
			}
		}
	}

	/**
	 * 对收集到的供应单行按单据标识 + 含税分组，
	 * 调用 AlgorithmHelper.batchEntryCalculate 重算，
	 * 并将结果立即回写到供应单对象
	 */
	private void qtyBaseRecalculate(Map<Long, Map<Long, IsmPair<RePricingPairEntry, RePricingResult>>> qtyBaseRecal) {
		SettleBillMapCfg mapCfg = context.getMapCfg();
		// Regroups by supply entity type and then by "tax"/"notax". The outer supply-bill-id level
		// is flattened, so one batch call covers all bills of one type and tax mode.
		Map<String, Map<String, Map<Long, IsmPair<RePricingPairEntry, RePricingResult>>>> recalMap = new HashMap<>(16);
		// key1-单据标识，key2-含税/不含税
		for (Map<Long, IsmPair<RePricingPairEntry, RePricingResult>> entryIdToPair : qtyBaseRecal.values()) {
			for (Map.Entry<Long, IsmPair<RePricingPairEntry, RePricingResult>> entry : entryIdToPair.entrySet()) {
				RePricingPairEntry pairEntry = entry.getValue().getKey();
				SettleBillEntryModel supModel = pairEntry.getSupEntryModel();
				String billEntityType = supModel.getBillEntityType();

				// A missing istax value counts as false, so such entries go to the "notax" batch.
				Boolean hasTax = supModel.getValueWithDef("istax", false);
				String taxKey = hasTax ? "tax" : "notax";

				recalMap.computeIfAbsent(billEntityType, k -> new HashMap<>(16))
					.computeIfAbsent(taxKey, k -> new HashMap<>(16))
					.put(entry.getKey(), entry.getValue());
			}
		}
		// 逐单据使用 AlgorithmHelper.batchEntryCalculate 重算
		for (Map.Entry<String, Map<String, Map<Long, IsmPair<RePricingPairEntry, RePricingResult>>>> typeEntry : recalMap.entrySet()) {
			String billEntityType = typeEntry.getKey();
			for (Map.Entry<String, Map<Long, IsmPair<RePricingPairEntry, RePricingResult>>> taxEntry : typeEntry.getValue().entrySet()) {
				Map<Long, IsmPair<RePricingPairEntry, RePricingResult>> pairMap = taxEntry.getValue();
				boolean isTax = "tax".equals(taxEntry.getKey());

				Map<Long, DynamicObject> billObjs = new HashMap<>(pairMap.size());
				for (Map.Entry<Long, IsmPair<RePricingPairEntry, RePricingResult>> pairEntry : pairMap.entrySet()) {
					billObjs.put(pairEntry.getKey(), pairEntry.getValue().getKey().getSupEntryModel().getObj());
				}

				// The changed-field key tells the algorithm which price drives the recalculation:
				// the mapped priceandtax field for tax-inclusive bills, and the mapped price field
				// otherwise.
				String fieldKey = isTax
					? mapCfg.getFieldKey(billEntityType, "priceandtax")
					: mapCfg.getFieldKey(billEntityType, "price");

				Map<Long, Map<String, Object>> recalInfos = AlgorithmHelper.batchEntryCalculate(billEntityType, billObjs, fieldKey);
				for (Map.Entry<Long, IsmPair<RePricingPairEntry, RePricingResult>> pairEntry : pairMap.entrySet()) {
					Long entryId = pairEntry.getKey();
					Map<String, Object> recalInfo = recalInfos.get(entryId);
					// An entry the algorithm returns nothing for keeps only the price values
					// already recorded for it in doExecute.
					if (recalInfo == null) {
						continue;
					}
					// 记录供应行重算结果
					BillEntryKey supplyBillEntryKey = pairEntry.getValue().getKey().getSupplyBillEntryKey();
					// The second setRecalInofs call on this key passes the quantity-based results,
					// after the price-only map set earlier.
					supplyBillEntryKey.setRecalInofs(recalInfo);
					// 立即应用到内存中的供应单对象
					DynamicObject supEntry = pairEntry.getValue().getKey().getSupEntryModel().getObj();
					for (Map.Entry<String, Object> valueEntry : recalInfo.entrySet()) {
						// Writing back at once keeps the in-memory supply objects in step with the
						// recorded recal infos.
						supEntry.set(valueEntry.getKey(), valueEntry.getValue());
					}
				}
			}
		}
	}

	/**
	 * 将供应价格表填充到仅有供应行的 AcutalPriceCoupleInfo 中。
	 */
	private void fillSupplierCoupleInfos(List<IsmPair<AcutalPriceCoupleInfo, RePricingResult>> coupleInfoPairs) {
		// 筛选出供应关联分录（supInfo != null && demInfo == null）
		List<AcutalPriceCoupleInfo> supplierCoupleInfos = new ArrayList<>(16);
		for (IsmPair<AcutalPriceCoupleInfo, RePricingResult> pair : coupleInfoPairs) {
			AcutalPriceCoupleInfo coupleInfo = pair.getKey();
			if (coupleInfo.getSupInfo() != null && coupleInfo.getDemInfo() == null) {
				supplierCoupleInfos.add(coupleInfo);
			}
		}

		if (supplierCoupleInfos.isEmpty()) {
			return;
		}

		// 收集供应单据ID
		Set<Long> srcBillIds = new HashSet<>(16);
		for (AcutalPriceCoupleInfo coupleInfo : supplierCoupleInfos) {
			long srcBillId = coupleInfo.getSupInfo().getSrcBillId();
			// A source bill id of 0 is skipped. If every id is 0, no query runs and no price table
			// is attached.
			if (srcBillId != 0L) {
				srcBillIds.add(srcBillId);
			}
		}

		if (srcBillIds.isEmpty()) {
			return;
		}

		// 查询供应价格表
		DynamicObjectCollection priceTables = QueryServiceHelper.query(
			"ism_settlepricedetail",
			"id, srcid, supplierentryid, demandentryid, supplybillid, demandbillid, "
				+ "supplytype, demandtype,"
				+ "supply, demand, groupnumber, groupseq, addnratio, addnfixedprice",
			new QFilter("srcid", "in", srcBillIds)
				.and("pricetype", "=", "0")
				.and("settlepricesrc", "=", SETTLE_SOURCE_ACP)
				.toArray()
		);

		// 按供应分录ID索引
		Map<Long, DynamicObject> supEntryIdToPriceTable = new HashMap<>(16);
		for (DynamicObject priceTable : priceTables) {
			long supplierEntryId = priceTable.getLong("supplierentryid");
			if (supplierEntryId != 0L) {
				// If two price rows share a supplier entry id, the later row in the query result
				// wins. Rows with id 0 are dropped.
				supEntryIdToPriceTable.put(supplierEntryId, priceTable);
			}
		}

		// 填充供应关联分录信息
		for (AcutalPriceCoupleInfo coupleInfo : supplierCoupleInfos) {
			ActualPriceEntryInfo supInfo = coupleInfo.getSupInfo();
			DynamicObject priceTable = supEntryIdToPriceTable.get(supInfo.getEntryId());
			// An info without a matching row is left without a supply price table and is still
			// priced.
			if (priceTable == null) {
				// 未找到价格表时跳过
				continue;
			}
			supInfo.setSupPriceTable(priceTable);
		}
	}

	/**
	 * Sets amount precision from bd_currency on sales-side infos. Currencies are collected only
	 * from infos whose amount was calculated. The precision is then applied to every info with a
	 * matching currency, so an info with the same currency but an uncalculated amount also gets
	 * it.
	 */
	private static void handleSupplierPrec(List<AcutalPriceCoupleInfo> supplierCoupleInfos) {
		Set<Long> curIds = new HashSet<>();
		for (AcutalPriceCoupleInfo demandCoupleInfo : supplierCoupleInfos) {
			if (demandCoupleInfo.isAmtIsCalc()) {
				// amount is calculated, need amount precision
				curIds.add(demandCoupleInfo.getCurrencyId());
			}
		}
		if (!curIds.isEmpty()) {
			Map<Object, DynamicObject> curObjMap =
				BusinessDataServiceHelper.loadFromCache("bd_currency", "id, amtprecision",
					new QFilter("id", "in", curIds.toArray()).toArray());
			for (AcutalPriceCoupleInfo supplierCoupleInfo : supplierCoupleInfos) {
				DynamicObject curObj = curObjMap.get(supplierCoupleInfo.getCurrencyId());
				if (curObj != null) {
					supplierCoupleInfo.setAmtPrec(curObj.getInt("amtprecision"));
				}
			}
		}
	}

	/**
	 * Builds group pricing from the priced info. The unit actual cost is used as both price and
	 * tax price in PricingInfo and in SettlePricingInfo. The total actual cost goes in as cost
	 * pricing, and the settle tax rate is left null.
	 */
	private void setGroupPricingInfo(BillEntryPairGroup source, AcutalPriceCoupleInfo coupleInfo) {
		long currencyId = coupleInfo.getCurrencyId();
		long unitId = coupleInfo.getUnitId();
		BigDecimal unitActCost = coupleInfo.getUnitActCost();
		BigDecimal actCost = coupleInfo.getActCost();
		PricingInfo pricingInfo = PricingInfo.create(SETTLE_SOURCE_ACP, currencyId, unitId, unitActCost, unitActCost);
		pricingInfo.setCostPricing(actCost);
		// SettlePricingInfo：设置结算信息
		SettlePricingInfo settlePricingInfo = SettlePricingInfo.of(currencyId, null, unitId);
		// Set settle price and settle tax price to unitActCost
		settlePricingInfo.setSettlePrice(unitActCost);
		settlePricingInfo.setSettleTaxPrice(unitActCost);
		source.setPricingAndSettleInfo(pricingInfo, settlePricingInfo);
	}

	/**
	 * 将 actCostResults 中的 CoupleEntryModelMap 中的 pair（RePricingPairEntry）转换为
	 * ActualPriceCoupleInfo，并与所属 RePricingResult 配对。
	 */
	private List<IsmPair<AcutalPriceCoupleInfo, RePricingResult>> buildCoupleInfos(List<RePricingResult> actCostResults) {
		List<IsmPair<AcutalPriceCoupleInfo, RePricingResult>> coupleInfoPairs = new ArrayList<>(16);
		for (RePricingResult result : actCostResults) {
			for (RePricingPairEntry pairEntry : result.getCoupleEntryModelMap().values()) {
				BillEntryKey supKey = pairEntry.getSupplyBillEntryKey();
				BillEntryKey demKey = pairEntry.getDemandBillEntryKey();
				// A pair that fails the entity check still gets an info holding the reason, so
				// doExecute can report it. It is skipped afterwards and is neither filled nor
				// priced.
				String entityError = validateEntityForActCost(supKey, demKey);
				if (entityError != null) {
					AcutalPriceCoupleInfo failedInfo = buildFailedCoupleInfo(supKey, demKey);
					failedInfo.setFailReason(entityError);
					pairEntry.setActualPriceCoupleInfo(failedInfo);
					continue;
				}
				AcutalPriceCoupleInfo coupleInfo;
				if (supKey != null && demKey != null) {
					ActualPriceEntryInfo supInfo = toEntryInfo(supKey);
					ActualPriceEntryInfo demInfo = toEntryInfo(demKey);
					coupleInfo = AcutalPriceCoupleInfo.build(supInfo, demInfo);
				} else if (demKey != null) {
					ActualPriceEntryInfo demInfo = toEntryInfo(demKey);
					coupleInfo = AcutalPriceCoupleInfo.buildDemand(demInfo);
				} else if (supKey != null) {
					ActualPriceEntryInfo supInfo = toEntryInfo(supKey);
					coupleInfo = AcutalPriceCoupleInfo.buildSupplier(supInfo);
				} else {
					// With neither key present, no info is attached to the pair and nothing is
					// added.
					continue;
				}
				pairEntry.setActualPriceCoupleInfo(coupleInfo);
				coupleInfoPairs.add(new IsmPair<>(coupleInfo, result));
			}
		}
		return coupleInfoPairs;
	}

	/**
	 * Only the im_saloutbill supply and im_purinbill demand entities are accepted. The supply side
	 * is checked first, so if both are wrong only the supply-side message is returned.
	 */
	private static String validateEntityForActCost(BillEntryKey supKey, BillEntryKey demKey) {
		if (supKey != null && !"im_saloutbill".equals(supKey.getBillEntityId())) {
			return ModelLang.actCostBillEntityNotSupported(ModelLang.supplierSide());
		}
		if (demKey != null && !"im_purinbill".equals(demKey.getBillEntityId())) {
			return ModelLang.actCostBillEntityNotSupported(ModelLang.demandSide());
		}
		return null;
	}

	/**
	 * This is called only after validation failed, which needs at least one non-null key, so the
	 * throw is not reached from buildCoupleInfos.
	 */
	private AcutalPriceCoupleInfo buildFailedCoupleInfo(BillEntryKey supKey, BillEntryKey demKey) {
		if (supKey != null && demKey != null) {
			return AcutalPriceCoupleInfo.build(toEntryInfo(supKey), toEntryInfo(demKey));
		}
		if (demKey != null) {
			return AcutalPriceCoupleInfo.buildDemand(toEntryInfo(demKey));
		}
		if (supKey != null) {
			return AcutalPriceCoupleInfo.buildSupplier(toEntryInfo(supKey));
		}
		throw new KDBizException("data illegal!");
	}

	private ActualPriceEntryInfo toEntryInfo(BillEntryKey key) {
		ActualPriceEntryInfo info =
			new ActualPriceEntryInfo(key.getBillEntityId(), key.getBillId(), key.getEntryId());
		info.setSrcInfo(key.getSrcBillEntityId(), key.getSrcBillId(), key.getSrcEntryId());
		// 从分录模型补充基本数量
		SettleBillEntryModel entryModel = entryModelMap.get(key.getEntryId());
		if (entryModel != null) {
			info.setBaseQty(entryModel.getObj().getBigDecimal("baseqty"));
		}
		return info;
	}
}
