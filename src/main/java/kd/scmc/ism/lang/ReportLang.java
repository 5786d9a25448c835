/*
 * Builds the message naming an entity and the fields that have no field mapping, joining the field
 * display names with the Chinese enumeration comma.
 */
package kd.scmc.ism.lang;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;

/**
 * 报表与单据模型查询提示信息
 */
public class ReportLang {

	/**
	 * Names the entity and every field without a mapping, e.g. "销售出库单：物料、数量".
	 */
	public static String noConfigBillFieldMapping(MainEntityType entityType, List<IDataEntityProperty> props) {
		List<String> names = new ArrayList<>(props.size());
		for (IDataEntityProperty prop : props) {
			// Names follow the list order; an empty list leaves the second slot empty.
			names.add(prop.getDisplayName().getLocaleValue());
		}
		return ResManager.loadKDString("“{0}”以下字段未配置字段映射：{1}。", "noConfigBillFieldMapping", "scmc-ism-form",
				entityType.getDisplayName().getLocaleValue(), String.join("、", names));
	}
}
