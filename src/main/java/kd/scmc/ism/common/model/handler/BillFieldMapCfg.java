/*
 * Loads the enabled field mappings that target ism_billmapcfg and keeps, for each source bill, a
 * map from business-model field to source bill field. Lookups return null when a bill or a field
 * has no mapping.
 */
package kd.scmc.ism.common.model.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 结算单据映射（业务模型 ism_billmapcfg）的字段映射：按来源单据，业务模型字段 -> 来源单据字段
 */
public class BillFieldMapCfg {

	/**
	 * 来源单据 -> (业务模型字段 -> 来源单据字段)
	 */
	private final Map<String, Map<String, String>> fieldMap = new HashMap<>(16);

	private BillFieldMapCfg() {
	}

	/**
	 * 按全部已启用的结算单据映射构建
	 */
	public static BillFieldMapCfg buildAll() {
		BillFieldMapCfg cfg = new BillFieldMapCfg();
		// Only enabled mappings for ism_billmapcfg in this application are read, and they come
		// through BusinessDataReader's cache.
		QFilter[] filters = new QFilter[] { new QFilter("targetobj", "=", "ism_billmapcfg"),
				new QFilter("bizapp", "=", "057C+RJ/1S7U"), new QFilter("isenable", "=", true) };
		Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache("sbs_billfieldmapping", filters);
		// With no mapping data the config stays empty, and every lookup returns null.
		if (data == null) {
			return cfg;
		}
		for (DynamicObject billFields : data.values()) {
			cfg.loadMapping(billFields);
		}
		return cfg;
	}

	private void loadMapping(DynamicObject billFields) {
		// Keyed by source bill number. If two enabled mappings exist for the same bill, the one
		// met later replaces the earlier one.
		String billEntity = billFields.getString("sourcebill.number");
		Map<String, String> mapping = new HashMap<>(16);
		DynamicObjectCollection colsMap = billFields.getDynamicObjectCollection("colsmap");
		for (DynamicObject col : colsMap) {
			String targetKey = col.getString("targetobjcol");
			String sourceKey = col.getString("sourcebillcol");
			// 目标或来源字段为空的行视为未映射
			if (StringUtils.isNotEmpty(targetKey) && StringUtils.isNotEmpty(sourceKey)) {
				// The source field is trimmed but the target key is stored exactly as written. A
				// repeated target key keeps its last source field.
				mapping.put(targetKey, sourceKey.trim());
			}
		}
		fieldMap.put(billEntity, mapping);
	}

	/**
	 * 来源单据的字段映射（业务模型字段 -> 来源单据字段），未配置映射的单据返回 null
	 */
	public Map<String, String> getSrcBillDataMap(String billEntity) {
		return fieldMap.get(billEntity);
	}

	/**
	 * 业务模型字段映射的来源单据字段，未映射时返回 null
	 */
	public String getSrcFieldNum(String billEntity, String modelField) {
		Map<String, String> mapping = fieldMap.get(billEntity);
		if (mapping == null) {
			return null;
		}
		return mapping.get(modelField);
	}
}
