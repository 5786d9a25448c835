/*
 * Fills organisation, owner, keeper, warehouse and location values on generated sales-out,
 * purchase-in and material requisition outbound bills from each bill's settlement relation rather
 * than from the source bill. For each bill, convertHeads picks one row of the relation's
 * settlerelationdetail entries and sets the header org. It then builds a field-to-value map, which
 * setEntryFieldValues applies using properties resolved once per call by getEntryPropertyMap.
 * Bills whose relation has no detail rows get a failure reason instead of values.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.out;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * @description im_向外供货直接转换取值_组织值转换 供应链
 */
public class OutOrgValueConvert extends ImPreinValueConvert {

	/**
	 * Written into every owner-type and keeper-type field alongside the organisation value set in
	 * the same map.
	 */
	private static final String ORG_TYPE_BOS_ORG = "bos_org";

	// 表头字段
	private static final String[] HEAD_ORG_FIELDS = new String[] { "org", "settleorg", "supplyowner", "supplyownertype" };
	/**
	 * convertHeads fills seven of these sales-out entry fields.
	 */
	private static final String[] SALOUT_ENTRY_FIELDS = new String[] { "outownertype", "outowner", "outkeepertype",
			"outkeeper", "warehouse", "location", "entrysettleorg", "ownertype", "owner", "keepertype", "keeper",
			"inwarehouse", "inlocation" };
	/**
	 * convertHeads fills eight of these purchase-in entry fields, none of the out-side ones.
	 */
	private static final String[] PURIN_ENTRY_FIELDS = new String[] { "ownertype", "owner", "keepertype", "keeper",
			"warehouse", "location", "entrysettleorg", "entryreqorg", "outownertype", "outowner", "outkeepertype",
			"outkeeper", "outwarehouse", "outlocation" };
	/**
	 * convertHeads fills six of these: the same set as sales-out minus entrysettleorg.
	 */
	private static final String[] MATREQOUT_ENTRY_FIELDS = new String[] { "outownertype", "outowner", "outkeepertype",
			"outkeeper", "warehouse", "location", "ownertype", "owner", "keepertype", "keeper" };

	@Override
	public boolean isOnType(String type) {
		return "2".equals(type);
	}

	@Override
	public Map<String, Set<String>> getConvertFields() {
		Map<String, Set<String>> fixFieldMap = new HashMap<>();

		Set<String> saloutFields = new HashSet<>();
		saloutFields.addAll(Arrays.asList(HEAD_ORG_FIELDS));
		saloutFields.addAll(Arrays.asList(SALOUT_ENTRY_FIELDS));
		fixFieldMap.put("im_saloutbill", saloutFields);

		Set<String> purinFields = new HashSet<>();
		purinFields.addAll(Arrays.asList(HEAD_ORG_FIELDS));
		purinFields.addAll(Arrays.asList(PURIN_ENTRY_FIELDS));
		fixFieldMap.put("im_purinbill", purinFields);

		Set<String> matReqOutFields = new HashSet<>();
		matReqOutFields.addAll(Arrays.asList(HEAD_ORG_FIELDS));
		matReqOutFields.addAll(Arrays.asList(MATREQOUT_ENTRY_FIELDS));
		fixFieldMap.put("im_materialreqoutbill", matReqOutFields);

		return fixFieldMap;
	}

	@Override
	public void convertHeads(ValueConvertHeadsArgs args) {
		String destEntity = args.getDestEntity();
		List<ConvertBillArgs> billArgsList = args.getBillArgsList();
		// Returning early also skips resolving entry properties when there is nothing to fill.
		if (billArgsList.isEmpty()) {
			return;
		}

		// Resolved once before the loop and shared by every bill; an unrecognised destination gets
		// an empty map.
		Map<String, IDataEntityProperty> entryPropertyMap = getEntryPropertyMap(destEntity);

		for (ConvertBillArgs billArgs : billArgsList) {
			DynamicObject settleRelationObj = billArgs.getSettleRelation();
			DynamicObjectCollection entries = settleRelationObj.getDynamicObjectCollection("settlerelationdetail");

			// A null or empty detail collection records settleRelationEntryEmpty on that bill and
			// moves on, so one bill without rows does not stop the batch.
			if (entries != null && !entries.isEmpty()) {
				// 如果组织关系单据分录数量>1，采购生成时，取首个分录上的初始库存组织、初始货主、采购方库存组织、采购方仓库、采购方库位；销售生成时，取尾个分录上的初始库存组织、初始货主、采购方库存组织、采购方仓库、采购方库位。
				DynamicObject relationEntryObj = getRelationEntryModel(entries, destEntity);
				DynamicObject destObj = billArgs.getDestObj();
				// A null row records a segment-not-found reason and skips this bill.
				if (relationEntryObj == null) {
					billArgs.addFailReason(ModelLang.settlePathSegmentNotFound());
					continue;
				}

				DynamicObject supWhOrg = relationEntryObj.getDynamicObject("supplierwarehouseorg");
				DynamicObject demandWhOrg = relationEntryObj.getDynamicObject("demandwarehouseorg");

				// Sales-out and requisition use the demand side's warehouse org as header org and
				// keeper and the relation owner as owner; purchase-in uses the supplier side and
				// the relation settleorg.
				if ("im_saloutbill".equals(destEntity)) {
					destObj.set("org", demandWhOrg);

					Map<String, Object> entryFieldValueMap = new HashMap<>(8);
					entryFieldValueMap.put("outownertype", ORG_TYPE_BOS_ORG);
					entryFieldValueMap.put("outowner", settleRelationObj.getDynamicObject("owner"));
					entryFieldValueMap.put("outkeepertype", ORG_TYPE_BOS_ORG);
					entryFieldValueMap.put("outkeeper", demandWhOrg);
					entryFieldValueMap.put("warehouse", relationEntryObj.getDynamicObject("demandwarehouse"));
					entryFieldValueMap.put("location", relationEntryObj.getDynamicObject("demandlocation"));
					// The relation owner serves as both entry out-owner and entry settlement org.
					entryFieldValueMap.put("entrysettleorg", settleRelationObj.getDynamicObject("owner"));

					setEntryFieldValues(billArgs, entryFieldValueMap, entryPropertyMap);
				} else if ("im_purinbill".equals(destEntity)) {
					destObj.set("org", supWhOrg);

					Map<String, Object> entryFieldValueMap = new HashMap<>(9);
					entryFieldValueMap.put("ownertype", ORG_TYPE_BOS_ORG);
					entryFieldValueMap.put("owner", settleRelationObj.getDynamicObject("settleorg"));
					entryFieldValueMap.put("keepertype", ORG_TYPE_BOS_ORG);
					entryFieldValueMap.put("keeper", supWhOrg);
					entryFieldValueMap.put("warehouse", relationEntryObj.getDynamicObject("supplierwarehouse"));
					entryFieldValueMap.put("location", relationEntryObj.getDynamicObject("supplierlocation"));
					entryFieldValueMap.put("entrysettleorg", settleRelationObj.getDynamicObject("settleorg"));
					// The relation settleorg fills owner, entry settlement org and entry
					// requisition org alike.
					entryFieldValueMap.put("entryreqorg", settleRelationObj.getDynamicObject("settleorg"));

					setEntryFieldValues(billArgs, entryFieldValueMap, entryPropertyMap);
				} else if ("im_materialreqoutbill".equals(destEntity)) {
					destObj.set("org", demandWhOrg);

					// Only this destination also sets header settleorg and supply owner here; for
					// the others this method leaves those header fields alone.
					destObj.set("settleorg", settleRelationObj.getDynamicObject("owner"));
					destObj.set("supplyownertype", ORG_TYPE_BOS_ORG);
					destObj.set("supplyowner", settleRelationObj.getDynamicObject("owner"));

					Map<String, Object> entryFieldValueMap = new HashMap<>(6);
					entryFieldValueMap.put("outownertype", ORG_TYPE_BOS_ORG);
					entryFieldValueMap.put("outowner", settleRelationObj.getDynamicObject("owner"));
					entryFieldValueMap.put("outkeepertype", ORG_TYPE_BOS_ORG);
					entryFieldValueMap.put("outkeeper", demandWhOrg);
					entryFieldValueMap.put("warehouse", relationEntryObj.getDynamicObject("demandwarehouse"));
					entryFieldValueMap.put("location", relationEntryObj.getDynamicObject("demandlocation"));

					setEntryFieldValues(billArgs, entryFieldValueMap, entryPropertyMap);
				}

			} else {
				billArgs.addFailReason(ModelLang.settleRelationEntryEmpty());
			}
		}

	}

	/**
	 * 获取可用的组织关系单据分录行
	 * 
	 * @param entries    组织关系单据分录行集合
	 * @param destEntity 目标单据标识
	 * @return 目标取值分录行
	 */
	private DynamicObject getRelationEntryModel(DynamicObjectCollection entries, String destEntity) {
		// Purchase-in takes the first row and every other destination the last. For example, with
		// three rows purchase-in uses index 0 and sales-out index 2, and a single row serves both.
		// The caller checks for at least one row, so neither index is out of range.
		DynamicObject targetEntry;
		if ("im_purinbill".equals(destEntity)) {
			targetEntry = entries.get(0);
		} else {
			targetEntry = entries.get(entries.size() - 1);
		}
		return targetEntry;
	}

	/**
	 * 获取取值字段对应的分录字段属性实体，预加载所有可能使用到的分录字段
	 * 
	 * @param destEntity 目标单据
	 * @return Map：字段名-字段属性实体
	 */
	private Map<String, IDataEntityProperty> getEntryPropertyMap(String destEntity) {
		// Each destination resolves only its own entry array; an unlisted destination gets an
		// immutable empty map.
		if ("im_saloutbill".equals(destEntity)) {
			return filterValidFieldsToMap(destEntity, SALOUT_ENTRY_FIELDS);
		} else if ("im_purinbill".equals(destEntity)) {
			return filterValidFieldsToMap(destEntity, PURIN_ENTRY_FIELDS);
		} else if ("im_materialreqoutbill".equals(destEntity)) {
			return filterValidFieldsToMap(destEntity, MATREQOUT_ENTRY_FIELDS);
		}
		return Collections.emptyMap();
	}

	@Override
	public String description() {
		return ModelLang.vcOutOrgDesc();
	}

}
