/*
 * Base class for settlement generate-rule edit forms. It resolves entity metadata from a basedata
 * field on the form, copies preset values into rows of the "colsmap" entry, and adds a "valuedesc"
 * display text to each target-field map. The colMapInfos map, keyed by target field key, is shared
 * by both map methods: translateTargetField can enrich it in place before
 * setColMapInfosByTargetKey writes each inner key/value pair onto the matching row.
 */
package kd.scmc.ism.formplugin.config.genrule;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ism.common.utils.SettleGenRuleUtils;
import kd.scmc.ism.formplugin.template.AbstractISMBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSettleGenerateRuleBaseEdit extends AbstractISMBaseFormPlugin {

	/**
	 * Takes a basedata field key on the current form, not an entity name, and looks up the entity
	 * whose number is the selected object's number.
	 */
	protected MainEntityType getMainEntityType(String tgtentity) {
		String tagEntityName = getEntityNumber(tgtentity);
		MainEntityType tagBillType = EntityMetadataCache.getDataEntityType(tagEntityName);
		return tagBillType;
	}

	protected String getEntityNumber(String tgtentity) {
		// The field must hold a selected object; if it is empty, this cast yields null and
		// getString then throws.
		DynamicObject tagDyc = (DynamicObject) this.getValue(tgtentity);
		String tagEntityName = tagDyc.getString("number");
		return tagEntityName;
	}

	protected void setColMapInfosByTargetKey(Map<String, Map<String, String>> colMapInfos) {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("colsmap");
		if (entries.isEmpty())
			return;
		// Row index for setValue; it advances on every row, skipped ones included, so it stays
		// aligned with the entry's row order.
		int i = 0;
		for (DynamicObject entry : entries) {
			String targetobjcolkey = entry.getString("targetobjcol");
			// 获取目标字段转换的初始值
			Map<String, String> map = colMapInfos.get(targetobjcolkey);
			if (map == null || map.isEmpty()) {
				i++;
				continue;
			}
			for (Map.Entry<String, String> entryInfo : map.entrySet()) {
				// Each inner key is used as a field key on row i, e.g. {"selectvalue":"0"} for the
				// third row sets that row's selectvalue field to "0".
				this.getModel().setValue(entryInfo.getKey(), entryInfo.getValue(), i);
			}
			i++;
		}
	}

	protected void translateTargetField(Map<String, Map<String, String>> colMapInfos) {
		// 解析中文
		MainEntityType dataEntityType = getMainEntityType("srcentity"); // 基础单据
		MainEntityType relationEntityType = MetadataServiceHelper.getDataEntityType("ism_settlerelations");
		IDataEntityProperty property;
		for (Map<String, String> valueInfo : colMapInfos.values()) {
			String selectValue = valueInfo.get("selectvalue");
			String srcFieldKey = valueInfo.get("valuekeyinfo_tag"); // 源字段标识
			// Entries that lack either the source field key or the value type get no description.
			if (StringUtils.isEmpty(srcFieldKey) || StringUtils.isEmpty(selectValue))
				continue;
			// 从源字段标识获取中文
			property = dataEntityType.findProperty(srcFieldKey);
			// Value "3" resolves the key against the settle-relations entity; "0" and any other
			// non-empty value keep the source-entity lookup made just above.
			if ("0".equals(selectValue)) {
				property = dataEntityType.findProperty(srcFieldKey);
			} else if ("3".equals(selectValue)) {
				property = relationEntityType.findProperty(srcFieldKey);
			}
			// A key not found in the chosen entity leaves valuedesc unset.
			if (property == null)
				continue;

			// This writes into the caller's map in place, so the description travels with it to
			// later calls.
			valueInfo.put("valuedesc", SettleGenRuleUtils.resolveFieldDesc(property));
		}
	}
}
