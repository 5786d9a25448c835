/*
 * Reads a reset rule into header fields and per-entry fields, then sets those fields back to their
 * declared defaults on a generated bill. build() returns null for a null rule, so callers must
 * check before calling resetBillField.
 */
package kd.scmc.ism.common.model.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.common.utils.CommonUtils;

/**
 * 单据字段重置规则（ism_billfieldresetrule）处理器：生成的目标单据上，规则列出的字段恢复为字段默认值
 * <pre>
 * 规则分录 entryentity 的 fieldkey 为目标单据字段：
 *     表头字段直接写标识，如 remark；
 *     分录字段写“分录标识.字段标识”，如 billentry.remark，对该分录的每一行重置
 * </pre>
 */
public class BillFieldResetRuleHandler {

	/** 表头字段 */
	private final List<String> headFields = new ArrayList<>(16);

	/** 分录标识 -> 分录字段 */
	private final Map<String, List<String>> entryFields = new LinkedHashMap<>(4);

	private BillFieldResetRuleHandler() {
	}

	/**
	 * 按重置规则构建，规则为空时返回 null
	 */
	public static BillFieldResetRuleHandler build(DynamicObject resetRule) {
		if (resetRule == null) {
			return null;
		}
		BillFieldResetRuleHandler handler = new BillFieldResetRuleHandler();
		DynamicObjectCollection ruleEntries = resetRule.getDynamicObjectCollection("entryentity");
		for (DynamicObject ruleEntry : ruleEntries) {
			String fieldKey = ruleEntry.getString("fieldkey");
			if (StringUtils.isEmpty(fieldKey)) {
				continue;
			}
			// Splitting on dots: "remark" becomes a header field and "billentry.remark" becomes
			// entry billentry, field remark. For a longer path such as a.b.c, the first part is
			// the entry and the last part the field, and the middle parts are dropped.
			String[] keys = fieldKey.trim().split("\\.");
			if (keys.length == 1) {
				handler.headFields.add(keys[0]);
			} else {
				CommonUtils.mapGetListValue(handler.entryFields, keys[0]).add(keys[keys.length - 1]);
			}
		}
		return handler;
	}

	/**
	 * 重置单据字段
	 *
	 * @param bill 目标单据
	 */
	public void resetBillField(DynamicObject bill) {
		for (String field : headFields) {
			resetValue(bill, field);
		}
		for (Map.Entry<String, List<String>> entry : entryFields.entrySet()) {
			DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry.getKey());
			// An entry key that the bill does not hold is skipped.
			if (rows == null) {
				continue;
			}
			for (DynamicObject row : rows) {
				for (String field : entry.getValue()) {
					resetValue(row, field);
				}
			}
		}
	}

	private static void resetValue(DynamicObject obj, String field) {
		// A field that this object's type does not define is skipped, so a rule written for
		// another bill type simply has no effect here.
		DynamicProperty property = obj.getDynamicObjectType().getProperty(field);
		if (property == null) {
			return;
		}
		obj.set(field, property.getDefaultValue());
	}
}
