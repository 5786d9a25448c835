/*
 * Builds profit-center settlement bill models from the rows of one stock bill entity, using the
 * settlement bill mapping config to decide which columns to read. The static create method fills
 * the select-field list and the map of basedata fields once. The optional judge units and handle
 * type are set next, and then query or queryByProfitPair is called. query sorts each entry row
 * into one of four cases: org-present settlement, differing supply/demand profit centers, internal
 * purchase/sale inside one org, or no settlement. It groups the entries into ProfitBillModel
 * objects keyed by bill id, the profit-center pair and an optional related entry id. Both query
 * methods collect the basedata ids they read and preload them into a fresh BDMasterIdMapper after
 * the loop.
 */
package kd.scmc.ism.model.bill;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ism.common.model.args.CreateProfitBillResult;
import kd.scmc.ism.common.model.mapper.BDMasterIdMapper;
import kd.scmc.ism.common.model.mapper.OrgProfitMapper;
import kd.scmc.ism.common.model.pricetable.MultiProfitSettle;
import kd.scmc.ism.common.model.pricetable.SimpleBillInfo;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillEntriesModel;
import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.ProfitBillEntryModel;
import kd.scmc.ism.model.bill.impl.ProfitBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillEntryModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;
import kd.scmc.ism.model.match.entity.MatchResult;
import kd.scmc.ism.model.match.unit.impl.SettleJudgeMatchUnit;

/**
 * Each instance is tied to one entity and one mapping config, and keeps an OrgProfitMapper that is
 * filled during query, so an instance is not meant to be shared between concurrent calls.
 */
public class ProfitBillModelFactory {
	private static final Log log = LogFactory.getLog(ProfitBillModelFactory.class);
	/** 只处理已经生成结算单的 */
	public static final String TYPE_ONLY_GENERATED_BILL = "onlyGeneratedBill";
	/** 只处理没有物流单的 */
	public static final String TYPE_ONLY_NO_LOGISTC_BILL = "onlyNoLogistBill";
	/** 任意单据 */
	public static final String TYPE_ANY_BILL = "anyBill";

	/**
	 * Entry-level boolean column; it is read only when the entity's metadata has a property with
	 * this key, otherwise it is treated as false (or null in queryByProfitPair).
	 */
	public static final String LOGISTICSBILL_KEY = "logisticsbill";

	/**
	 * query skips rows by this value: TYPE_ONLY_GENERATED_BILL drops entries with no settle info,
	 * and TYPE_ONLY_NO_LOGISTC_BILL drops entries flagged as logistics bills.
	 */
	private String handleType = TYPE_ANY_BILL;
	private String entity;
	/**
	 * Used as the prefix for the entry id, seq and logistics columns. It is replaced by the source
	 * key mapped to the model key "billentry" when the config has one.
	 */
	private String billentry = "billentry";
	private String supplierProfitKey;
	private String demandProfitKey;
	private String mainOrg;
	/**
	 * Select columns for the query. "id" is always present, so the query methods read a size below
	 * 2 as "no mapping configured".
	 */
	private Set<String> fields = new HashSet<>(16);
	/**
	 * Maps a select field to its basedata entity id, only for the entities accepted by
	 * checkCtrlInfo. The query methods use it to gather ids per entity for preloading.
	 */
	private Map<String, String> fieldToEntity = new HashMap<>(16);
	private SettleBillMapCfg mapCfg;
	/**
	 * Keyed by bill id. A null or empty map means no bill is treated as org-present settlement.
	 */
	private Map<Long, MatchResult<?>> judgeUnits;
	/**
	 * Maps an org id to a profit center id. initMultiSettleOrgInfo loads it, and
	 * buildProfitBillModels reads it for the links in the middle of a settlement chain.
	 */
	private OrgProfitMapper mapper = new OrgProfitMapper();

	/**
	 * The only way to get a configured instance: initSettleCfgField needs entity and mapCfg set
	 * first, so it runs last.
	 */
	public static ProfitBillModelFactory create(String entity, String supplierProfitKey, String demandProfitKey,
			SettleBillMapCfg mapCfg) {
		ProfitBillModelFactory factory = new ProfitBillModelFactory();
		factory.entity = entity;
		factory.supplierProfitKey = supplierProfitKey;
		factory.demandProfitKey = demandProfitKey;
		factory.mapCfg = mapCfg;
		factory.initSettleCfgField();
		return factory;
	}

	/**
	 * Walks the mapping config for this entity and adds each mapped source field that is a real
	 * column to the select set. It also records the entry prefix, the main org field and the
	 * basedata fields, then adds the fallback main org and the internal-company flag columns.
	 */
	private void initSettleCfgField() {
		fields.add("id");
		Map<String, BillFieldInfo> map = mapCfg.getBillFieldInfoMap(entity);
		BillEntityType billEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entity);
		IDataEntityProperty logIsTicsBill = billEntityType.findProperty(LOGISTICSBILL_KEY);
		if (logIsTicsBill == null) {
			log.info("单据：" + entity + "分录中并不存在物流单据字段");
		}
		if (CommonUtils.mapIsNotEmpty(map)) {
			for (Entry<String, BillFieldInfo> fieldInfo : map.entrySet()) {
				// modelKey 对应 源单据字段(多级)
				BillFieldInfo fieldInfoValue = fieldInfo.getValue();
				String selectField = fieldInfoValue.getSrcBillFieldKey();
				// The entry field is never filtered here, because isNotDbProperty returns false
				// for the "billentry" model key before any lookup.
				if (isNotDbProperty(billEntityType, fieldInfo.getKey(), selectField)) {
					// 单据字段有非真实数据库字段
					continue;
				}
				fields.add(selectField);
				// Example: if "billentry" maps to "billentry", the select set gains "billentry",
				// "billentry.id" and "billentry.seq", plus "billentry.logisticsbill" when the
				// entity has that property.
				if ("billentry".equals(fieldInfo.getKey())) {
					this.billentry = selectField;
					fields.add(selectField + ".id");
					fields.add(selectField + "." + "seq");
					if (logIsTicsBill != null) {
						// 获取分录物流单数据
						fields.add(selectField + "." + LOGISTICSBILL_KEY);
					}
				}
				if ("mainbizorg".equals(fieldInfo.getKey())) {
					this.mainOrg = selectField;
				}
				// 字段为基础资料
				IDataEntityProperty property = fieldInfoValue.getProperty();
				// Only basedata properties whose target entity is one of the material, customer or
				// supplier entities are recorded for id preloading.
				if (property instanceof BasedataProp && checkCtrlInfo(((BasedataProp) property).getBaseEntityId())) {
					fieldToEntity.put(selectField, ((BasedataProp) property).getBaseEntityId());
				}
			}
		}
		// If no mapping supplied "mainbizorg", the entity's metadata main org is used and
		// selected, so this.mainOrg can be read from every row.
		if (StringUtils.isEmpty(this.mainOrg)) {
			BillEntityType entityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(this.entity);
			this.mainOrg = entityType.getMainOrg();
			fields.add(this.mainOrg);
		}

		// 组织内关联交易通过供应商/客户得到。
		if ("im_saloutbill".equals(this.entity)) {
			fields.add("customer");
			fields.add("customer.chkisinternalcompany");
		} else if ("im_purinbill".equals(this.entity)) {
			fields.add("supplier");
			fields.add("supplier.chkisinternalcompany");
		}
	}

	/**
	 * Returns true only for the listed material-info, material, customer and supplier entities;
	 * null returns false.
	 */
	private boolean checkCtrlInfo(String baseEntityId) {
		if (baseEntityId == null) {
			return false;
		}
		switch (baseEntityId) {
		// 库存信息、采购信息、销售信息、生产信息
		case "bd_materialinventoryinfo":
		case "bd_materialpurchaseinfo":
		case "bd_materialsalinfo":
		case "bd_materialmftinfo":
		case "bd_material":
		case "bd_customer":
		case "bd_supplier":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Reads the entity rows matching the filter and decides for each entry whether and how it
	 * becomes a profit bill entry. multiProfitSettles is keyed by entry id and holds the
	 * settlement chain already generated for that entry. The result's model map is filled in
	 * place.
	 */
	public CreateProfitBillResult query(QFilter[] filter, Map<Long, MultiProfitSettle> multiProfitSettles) {
		Set<String> selectFields = new HashSet<>(this.fields);
		// Checked on a copy so that adding the two profit-center keys below does not change the
		// factory's own field set between calls.
		if (selectFields.size() < 2) {
			log.info(
					"实体：" + this.entity + "没有匹配的结算单据映射配置，请检查结算单据映射配置是否正确");
			return new CreateProfitBillResult();
		}
		selectFields.add(this.supplierProfitKey);
		selectFields.add(this.demandProfitKey);
		String selectFieldStrs = CommonUtils.transToStr(selectFields);
		Map<String, String> unmodifiable = Collections.unmodifiableMap(this.fieldToEntity);
		// A fresh mapper for each call, separate from the OrgProfitMapper field. Each entry model
		// receives it, and preLoad fills it with the ids gathered in the loop.
		BDMasterIdMapper mapper = BDMasterIdMapper.build(null);
		// 实体对应ID
		Map<String, Set<Object>> entityToIds = new HashMap<>();
		BillEntityType billEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(this.entity);
		IDataEntityProperty logisticsBillProp = billEntityType.findProperty(LOGISTICSBILL_KEY);
		// Must run before the loop, because buildProfitBillModels reads the org-to-profit mapping
		// that this loads.
		initMultiSettleOrgInfo(multiProfitSettles);
		CreateProfitBillResult result = new CreateProfitBillResult();
		Map<String, ProfitBillModel> profitBillModels = result.getModels();
		log.info("查询数据：" + this.entity + "，过滤条件：" + filter + "涉及字段：" + selectFieldStrs);
		DynamicObjectCollection billDatas = QueryServiceHelper.query(this.entity, selectFieldStrs, filter);
		Map<String, Set<Long>> profitSettleInfos = new HashMap<>(5);
		for (DynamicObject billData : billDatas) {
			long entryId = billData.getLong(this.billentry + ".id");
			MultiProfitSettle multiSettleInfo = multiProfitSettles.get(entryId);
			boolean logisticsBill = false;
			if (logisticsBillProp != null) {
				// 如果不存在，得到最终为false
				logisticsBill = billData.getBoolean(this.billentry + "." + LOGISTICSBILL_KEY);
			}
			// && binds tighter than ||, so a row is skipped when (only generated bills are wanted
			// and there is no settle info) or (only non-logistics bills are wanted and this entry
			// is a logistics bill).
			if (TYPE_ONLY_GENERATED_BILL.equals(this.handleType)
					&& multiSettleInfo == null
					|| TYPE_ONLY_NO_LOGISTC_BILL.equals(this.handleType)
					&& logisticsBill) {
				// 跳过未生成结算单或者分录存在物流单的数据
				continue;
			}

			Long supProfitId = billData.getLong(this.supplierProfitKey);
			Long demProfitId = billData.getLong(this.demandProfitKey);
			if (CommonUtils.idIsNull(supProfitId) && CommonUtils.idIsNull(demProfitId)) {
				// 如果同时为空，跳过
				continue;
			}
			int seq = billData.getInt(this.billentry + ".seq");
			long billId = billData.getLong("id");
			long mainOrgId = billData.getLong(this.mainOrg);
			// The branches are tried in order. Org-present settlement needs a judge unit marking
			// the bill, existing settle info and a supply profit center. Next come two distinct
			// positive centers, and last internal purchase/sale.
			if (isOrgPresentSettle(billId) && multiSettleInfo != null
					&& !CommonUtils.idIsNull(supProfitId)) {
				// 组织传递结算 & 已生成结算单 & 存在供应利润中心
				CommonUtils.mapGetSetValue(profitSettleInfos, "innerOrgPrensent").add(entryId);
				ProfitBillEntryModel profitBillEntryModel = ProfitBillEntryModel.create(billData, entryId, seq,
						logisticsBill, mainOrgId, this.mapCfg);
				profitBillEntryModel.addCustInfo("orgpresentsettle", true);
				profitBillEntryModel.setMasterInfos(unmodifiable, mapper);
				buildProfitBillModels(billId, this.entity, multiSettleInfo,
						supProfitId, demProfitId, profitBillModels, profitBillEntryModel, true);
			} else if (checkSettle(supProfitId, demProfitId)) {
				// 拥有供应利润中心、需求利润中心、两者不相等，可以生成数据
				ProfitBillEntryModel profitBillEntryModel = ProfitBillEntryModel.create(billData, entryId, seq,
						logisticsBill, mainOrgId, this.mapCfg);
				profitBillEntryModel.setMasterInfos(unmodifiable, mapper);
				// Entries with a settlement chain are split over one model per chain link; the
				// others go into a single model per bill and profit-center pair.
				if (multiSettleInfo != null) {
					// 表示生成了结算单的构建结算单
					CommonUtils.mapGetSetValue(profitSettleInfos, "diffSupDemGen").add(entryId);
					buildProfitBillModels(billId, this.entity, multiSettleInfo,
							supProfitId, demProfitId, profitBillModels, profitBillEntryModel, false);
				} else {
					// 尚未生成结算单的构建非结算单
					CommonUtils.mapGetSetValue(profitSettleInfos, "diffSupDem").add(entryId);
					buildProfitBillModel(billId, this.entity, supProfitId,
							demProfitId, profitBillModels, profitBillEntryModel);
				}
			} else {
				// 供应利润中心与需求利润中心相等或缺失
				// 组织内关联交易
				if (!logisticsBill && checkInterPurSal(supProfitId, demProfitId, billData)) {
					// 物流单不为真
					CommonUtils.mapGetSetValue(profitSettleInfos, "interPurSal").add(entryId);
					ProfitBillEntryModel profitBillEntryModel = ProfitBillEntryModel.create(billData, entryId, seq,
							logisticsBill, mainOrgId, this.mapCfg);
					profitBillEntryModel.addCustInfo("interpursal", true);
					profitBillEntryModel.setMasterInfos(unmodifiable, mapper);
					buildProfitBillModel(billId, this.entity, supProfitId, demProfitId, profitBillModels,
							profitBillEntryModel);
				} else {
					// 不满足利润中心计算条件
					CommonUtils.mapGetSetValue(profitSettleInfos, "noSettle").add(entryId);
					continue;
				}
			}
			// 收集基础资料实体对应的ID
			for (Entry<String, String> fieldEntity : this.fieldToEntity.entrySet()) {
				CommonUtils.mapGetSetValue(entityToIds, fieldEntity.getValue()).add(billData.get(fieldEntity.getKey()));
			}
		}
		log.info("利润中心结算明细：" + profitSettleInfos);
		for (Entry<String, Set<Object>> setEntry : entityToIds.entrySet()) {
			// 映射实体及对应还需要映射的id
			mapper.preLoad(setEntry.getKey(), setEntry.getValue());
		}
		return result;
	}

	/**
	 * 预加载匹配结果中的组织对应利润中心
	 * 
	 * @param multiProfitSettles
	 */
	private void initMultiSettleOrgInfo(Map<Long, MultiProfitSettle> multiProfitSettles) {
		// Gathers the supplier and demand org ids of every couple in chains with more than one
		// link and loads their profit centers in one call.
		if (multiProfitSettles == null || multiProfitSettles.isEmpty()) {
			return;
		}
		Set<Long> orgIds = new HashSet<>();
		for (MultiProfitSettle multiProfitSettle : multiProfitSettles.values()) {
			List<CoupleSettleBillEntriesModel> entryInfos = multiProfitSettle.getEntryInfos();
			// A single-link chain needs no lookup, since its only couple is both the first and the
			// last, and takes both centers from the source bill.
			if (entryInfos.size() <= 1) {
				continue;
			}
			for (CoupleSettleBillEntriesModel entryInfo : entryInfos) {
				CoupleSettleBillsModel billModel = entryInfo.getBillModel();
				Long supplierId = billModel.getSupplierId();
				if (supplierId != null && supplierId > 0) {
					orgIds.add(supplierId);
				}
				Long demandId = billModel.getDemandId();
				if (demandId != null && demandId > 0) {
					orgIds.add(demandId);
				}
			}
		}
		if (!orgIds.isEmpty()) {
			log.info("预加载组织对应利润中心：" + orgIds);
			mapper.load(orgIds);
		}
	}

	/**
	 * 是否组织传递结算
	 * 
	 * @param billId
	 * @return
	 */
	private boolean isOrgPresentSettle(long billId) {
		if (judgeUnits == null || judgeUnits.isEmpty()) {
			return false;
		}
		MatchResult<?> matchResult = judgeUnits.get(billId);
		if (matchResult == null) {
			return false;
		}
		// The matched unit is read as a SettleJudgeMatchUnit, and its org-present flag decides the
		// case.
		SettleJudgeMatchUnit matchedUnit = (SettleJudgeMatchUnit) matchResult.getMatchedUnit();
		return matchedUnit.isOrgPresent();
	}

	/** 判断是否可以利润结算计算 */
	private static boolean checkSettle(Long supProfitId, Long demProfitId) {
		return supProfitId != null && supProfitId > 0 && demProfitId != null && demProfitId > 0
				&& Long.compare(supProfitId, demProfitId) != 0;
	}

	/** 判断是否组织内购销交易 */
	private boolean checkInterPurSal(Long supProfitId, Long demProfitId, DynamicObject billData) {
		if (supProfitId > 0 && Long.compare(0L, demProfitId) == 0) {
			if ("im_purinbill".equals(this.entity)) {
				boolean isNotVbill = !billData.getBoolean("isvirtualbill");
				boolean isInternal = billData.getBoolean("supplier" + "."
						+ "chkisinternalcompany");
				return isNotVbill && isInternal;
			} else if ("im_saloutbill".equals(this.entity)) {
				boolean isNotVbill = !billData.getBoolean("isvirtualbill");
				boolean isInternal = billData.getBoolean("customer" + "."
						+ "chkisinternalcompany");
				return isNotVbill && isInternal;
			}
		}
		return false;
	}

	/** 组装KEY */
	private String buildKey(long id, Long supProfitId, Long demProfitId, String billInfo) {
		StringBuilder builder = new StringBuilder();
		builder.append(id).append('_')
				.append(supProfitId).append('_')
				.append(demProfitId).append('_')
				.append(billInfo);
		return builder.toString();
	}

	/**
	 * For each link of the settlement chain, takes the supply and demand centers from the existing
	 * supply-side settle entry, or else the demand-side one. Missing values are filled from the
	 * source bill or the org mapper. A cloned entry is added to one model per related settle
	 * entry.
	 */
	private void buildProfitBillModels(long billId, String entity, MultiProfitSettle multiProfitSettle, Long supProfitId,
			Long demProfitId, Map<String, ProfitBillModel> profitBillModels, ProfitBillEntryModel profitBillEntryModel,
			boolean isOrgPresent) {
		if (multiProfitSettle == null) {
			return;
		}
		List<CoupleSettleBillEntriesModel> entryInfos = multiProfitSettle.getEntryInfos();
		for (int i = 0; i < entryInfos.size(); i++) {
			CoupleSettleBillEntriesModel entryInfo = entryInfos.get(i);
			long supplierProfit = 0L, demandProfit = 0L;
			SettleBillEntryModel supBillModel = entryInfo.getSupBillModel();
			SettleBillEntryModel demBillModel = entryInfo.getDemBillModel();
			if (supBillModel != null) {
				// 供应利润与需求利润
				supplierProfit = DynamicObjectUtil
						.getPkValue((DynamicObject) supBillModel.getValue("supprofitcenter"));
				demandProfit = DynamicObjectUtil
						.getPkValue((DynamicObject) supBillModel.getValue("demprofitcenter"));
			} else if (demBillModel != null) {
				supplierProfit = DynamicObjectUtil
						.getPkValue((DynamicObject) demBillModel.getValue("supprofitcenter"));
				demandProfit = DynamicObjectUtil
						.getPkValue((DynamicObject) demBillModel.getValue("demprofitcenter"));
			}
			// Example with three couples: couple 0 falls back to the bill's supply center, and
			// couples 1 and 2 to the mapped supplier org. The demand center of the last couple
			// falls back to the bill's, and the others to the mapped demand org. An unmapped org
			// gives 0.
			if (supplierProfit == 0L) {
				if (i == 0) {
					supplierProfit = supProfitId;
				} else {
					Long supplierId = mapper.get(entryInfo.getBillModel().getSupplierId());
					supplierProfit = supplierId == null ? 0L : supplierId;
				}
			}
			if (demandProfit == 0L) {
				if (i == entryInfos.size() - 1) {
					demandProfit = demProfitId;
				} else {
					Long demandId = mapper.get(entryInfo.getBillModel().getDemandId());
					demandProfit = demandId == null ? 0L : demandId;
				}
			}
			// Org-present settlement needs only a supply center; otherwise both must be positive
			// and differ.
			boolean checkSettle = isOrgPresent ? supplierProfit != 0L
					: checkSettle(supplierProfit, demandProfit);
			if (checkSettle) {
				// The related entry's primary key is part of the key, so every chain link gets its
				// own model even when the profit-center pair repeats.
				Object relEntryId = entryInfo.getBillModel().getEntryModel().getObj().getPkValue();
				String key = buildKey(billId, supplierProfit, demandProfit, String.valueOf(relEntryId));
				ProfitBillModel profitBillModel = profitBillModels.get(key);
				if (profitBillModel == null) {
					profitBillModel = ProfitBillModel.create(billId, entity, supplierProfit, demandProfit);
					profitBillModel.setBillEntry(this.billentry);
					profitBillModel.setSupProfitKey(this.supplierProfitKey);
					profitBillModel.setDemProfitKey(this.demandProfitKey);
					profitBillModel.setMainOrgKey(this.mainOrg);
					profitBillModel.setCoupleBillInfo(SimpleBillInfo.create(supBillModel),
							SimpleBillInfo.create(demBillModel));
					profitBillModels.put(key, profitBillModel);
				}
				// Cloned so that each model owns its own entry instance with its own couple ids
				// and parent.
				ProfitBillEntryModel clone = profitBillEntryModel.modelClone();
				clone.setBillModel(profitBillModel);
				Long supplyEntryId = supBillModel == null ? 0L : supBillModel.getId();
				Long demEntryId = demBillModel == null ? 0L : demBillModel.getId();
				clone.setCoupleEntryId(supplyEntryId, demEntryId);
				profitBillModel.addEntry(clone);
			}
		}
	}

	/**
	 * Groups entries by bill id and profit-center pair under the key with an empty suffix, so
	 * several entries of one bill with the same pair share one model.
	 */
	private void buildProfitBillModel(long billId, String entity, long supProfitId, long demProfitId,
			Map<String, ProfitBillModel> profitBillModels, ProfitBillEntryModel profitBillEntryModel) {
		String key = buildKey(billId, supProfitId, demProfitId, "");
		ProfitBillModel profitBillModel = profitBillModels.get(key);
		if (profitBillModel == null) {
			profitBillModel = ProfitBillModel.create(billId, entity, supProfitId, demProfitId);
			profitBillModel.setBillEntry(this.billentry);
			profitBillModel.setSupProfitKey(this.supplierProfitKey);
			profitBillModel.setDemProfitKey(this.demandProfitKey);
			profitBillModel.setMainOrgKey(this.mainOrg);
			profitBillModels.put(key, profitBillModel);
		}
		profitBillEntryModel.setBillModel(profitBillModel);
		profitBillModel.addEntry(profitBillEntryModel);
	}

	/**
	 * Looks up the last segment of a possibly dotted field key. A field counts as a real column
	 * only if the entity has that property and the property has a non-empty alias.
	 */
	private boolean isNotDbProperty(BillEntityType billEntityType, String modelField, String fieldKey) {
		String lastKey = DynamicObjectUtil.getLastKey(fieldKey);
		if ("billentry".equals(modelField)) {
			return false;
		}
		IDataEntityProperty property = billEntityType.findProperty(lastKey);
		if (property != null && !StringUtils.isEmpty(property.getAlias())) {
			return false;
		}
		return true;
	}

	/**
	 * Keyed by bill id; read by isOrgPresentSettle in query.
	 */
	public void setSettleJudgeMatchUnits(Map<Long, MatchResult<?>> judgeUnits) {
		this.judgeUnits = judgeUnits;
	}

	/**
	 * One of the TYPE_ constants; any other value applies no skip rule in query.
	 */
	public void setHandleType(String handleType) {
		this.handleType = handleType;
	}

	/**
	 * Rebuilds entry models from given pairs instead of from a filter. Each map gives "entryId",
	 * "billId", "supplyProfit" and "demandProfit", and may give "supplyEntryId" and
	 * "demandEntryId". Only the entries named there are queried, and no settlement chain is
	 * expanded.
	 */
	public CreateProfitBillResult queryByProfitPair(List<Map<String, Long>> profitPairs) {
		CreateProfitBillResult result = new CreateProfitBillResult();
		if (profitPairs == null || profitPairs.isEmpty()) {
			return result;
		}

		final Set<Long> allEntryIds = new HashSet<>(profitPairs.size());
		for (Map<String, Long> pair : profitPairs) {
			Long entryId = pair.get("entryId");
			if (entryId != null && entryId != 0L) {
				allEntryIds.add(entryId);
			}
		}

		if (allEntryIds.isEmpty()) {
			return result;
		}

		final Set<String> selectFields = new HashSet<>(this.fields);
		if (this.supplierProfitKey != null && !this.supplierProfitKey.isEmpty()) {
			selectFields.add(this.supplierProfitKey);
		}
		if (this.demandProfitKey != null && !this.demandProfitKey.isEmpty()) {
			selectFields.add(this.demandProfitKey);
		}

		if (selectFields.size() < 2) {
			log.info("实体：" + this.entity + "没有匹配的结算单据映射配置");
			return result;
		}

		final Map<String, String> unmodifiable = Collections.unmodifiableMap(this.fieldToEntity);
		final BDMasterIdMapper mapper = BDMasterIdMapper.build(null);
		final Map<String, Set<Object>> entityToIds = new HashMap<>();
		final BillEntityType billEntityType = (BillEntityType) MetadataServiceHelper
				.getDataEntityType(this.entity);
		final IDataEntityProperty logisticsBillProp = billEntityType
				.findProperty(LOGISTICSBILL_KEY);
		final String selectFieldStrs = CommonUtils.transToStr(selectFields);
		// One query for all requested entry ids. The contains check below keeps only rows of those
		// entries.
		final QFilter filter = new QFilter(this.billentry + ".id", "in", allEntryIds);
		log.info("重取价查询数据：" + this.entity + "，涉及字段：" + selectFieldStrs);
		final DynamicObjectCollection billDatas = QueryServiceHelper
				.query(this.entity, selectFieldStrs, filter.toArray());
		final Map<Long, DynamicObject> entryIdToData = new HashMap<>(billDatas.size());
		for (DynamicObject billData : billDatas) {
			final long entryId = billData.getLong(this.billentry + ".id");
			if (allEntryIds.contains(entryId)) {
				entryIdToData.put(entryId, billData);
			}
		}
		Map<String, ProfitBillModel> profitBillModels = result.getModels();
		for (Map<String, Long> pair : profitPairs) {
			Long entryId = pair.get("entryId");
			Long billId = pair.get("billId");
			Long supProfitId = pair.get("supplyProfit");
			Long demProfitId = pair.get("demandProfit");
			Long supplyEntryId = pair.getOrDefault("supplyEntryId", 0L);
			Long demandEntryId = pair.getOrDefault("demandEntryId", 0L);
			// Pairs without an entry id, bill id or supply center are ignored. A missing demand
			// center becomes 0.
			if (entryId == null || entryId == 0L || billId == null
					|| billId == 0L || supProfitId == null || supProfitId == 0L) {
				continue;
			}
			if (demProfitId == null) {
				demProfitId = 0L;
			}
			DynamicObject billData = entryIdToData.get(entryId);
			if (billData == null) {
				continue;
			}
			// Stays null when the entity lacks the logistics property; null is treated like false
			// below.
			Boolean logisticsBill = null;
			if (logisticsBillProp != null) {
				logisticsBill = billData.getBoolean(this.billentry + "." + LOGISTICSBILL_KEY);
			}
			int seq = billData.getInt(this.billentry + ".seq");
			long mainOrgId = 0L;
			if (this.mainOrg != null) {
				mainOrgId = billData.getLong(this.mainOrg);
			}
			ProfitBillEntryModel profitBillEntryModel = ProfitBillEntryModel.create(
					billData, entryId, seq, logisticsBill, mainOrgId, this.mapCfg);
			profitBillEntryModel.setMasterInfos(unmodifiable, mapper);
			profitBillEntryModel.setCoupleEntryId(supplyEntryId, demandEntryId);
			// Unlike query, the entry is added even when it is not internal purchase/sale; the
			// check only decides whether to set the "interpursal" flag.
			if (demProfitId == 0L) {
				if (logisticsBill == null || !logisticsBill) {
					if (checkInterPurSal(supProfitId, demProfitId, billData)) {
						profitBillEntryModel.addCustInfo(
								"interpursal", true);
					}
				}
			}
			buildProfitBillModel(billId, this.entity, supProfitId, demProfitId,
					profitBillModels, profitBillEntryModel);
			// Null field values are skipped here, whereas query adds every value it reads.
			for (Entry<String, String> fieldEntity : this.fieldToEntity.entrySet()) {
				Object value = billData.get(fieldEntity.getKey());
				if (value != null) {
					CommonUtils.mapGetSetValue(entityToIds, fieldEntity.getValue()).add(value);
				}
			}
		}
		log.info("利润中心重取价结算明细：" + profitBillModels);
		for (Entry<String, Set<Object>> setEntry : entityToIds.entrySet()) {
			mapper.preLoad(setEntry.getKey(), setEntry.getValue());
		}
		return result;
	}
}
