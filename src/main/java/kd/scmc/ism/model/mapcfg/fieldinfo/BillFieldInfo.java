/*
 * Parses a source bill field path once and decides where the field lives: from the attached
 * property when one is set, and from the path depth otherwise. getValue uses that location to read
 * the bare field key from the bill header or the entry, and setProp overrides the depth-based
 * guess.
 */
package kd.scmc.ism.model.mapcfg.fieldinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;

/**
 * 单据字段信息：源单字段全路径（如 billentry.material）、字段标识（material）与字段所在位置
 * <p>
 * 位置：1 单据头，2 单据分录，3 子分录
 */
public class BillFieldInfo {

	public static final int LOC_HEAD = 1;
	public static final int LOC_ENTRY = 2;
	public static final int LOC_SUBENTRY = 3;

	/**
	 * 源单字段全路径
	 */
	private final String srcBillFieldKey;

	/**
	 * 字段标识（全路径的最后一段）
	 */
	private final String billFieldKey;

	/**
	 * 按路径层级得到的字段位置
	 */
	private final int pathLoc;

	/**
	 * 源单实体上的字段属性
	 */
	private IDataEntityProperty prop;

	private BillFieldInfo(String srcBillFieldKey) {
		this.srcBillFieldKey = srcBillFieldKey;
		String[] keys = srcBillFieldKey.split("\\.");
		this.billFieldKey = keys[keys.length - 1];
		// One segment means head, two means entry, and three or more means subentry; for example,
		// material gives 1, billentry.material gives 2, and a.b.qty gives 3.
		this.pathLoc = keys.length >= LOC_SUBENTRY ? LOC_SUBENTRY : keys.length;
	}

	/**
	 * 由源单字段全路径构建，路径为空时返回null
	 * 
	 * @param srcBillFieldKey
	 *            源单字段全路径
	 * @return 字段信息
	 */
	public static BillFieldInfo build(String srcBillFieldKey) {
		// A blank or whitespace-only path gives null; any other path is stored trimmed.
		if (StringUtils.isEmpty(srcBillFieldKey) || StringUtils.isEmpty(srcBillFieldKey.trim())) {
			return null;
		}
		return new BillFieldInfo(srcBillFieldKey.trim());
	}

	public String getSrcBillFieldKey() {
		return srcBillFieldKey;
	}

	public String getBillFieldKey() {
		return billFieldKey;
	}

	/**
	 * 字段位置：已设置属性时按属性所在的实体判断，否则按路径层级判断
	 */
	public int getKeyloc() {
		IDataEntityType parent = prop == null ? null : prop.getParent();
		if (parent == null) {
			return pathLoc;
		}
		// The property's parent entity type decides, so the field's real location overrides the
		// path depth; any other parent type counts as head.
		if (parent instanceof SubEntryType) {
			return LOC_SUBENTRY;
		}
		if (parent instanceof EntryType) {
			return LOC_ENTRY;
		}
		return LOC_HEAD;
	}

	public boolean isBillHead() {
		return LOC_HEAD == getKeyloc();
	}

	public boolean isBillEntry() {
		return LOC_ENTRY == getKeyloc();
	}

	public void setProp(IDataEntityProperty prop) {
		this.prop = prop;
	}

	public IDataEntityProperty getProperty() {
		return prop;
	}

	/**
	 * 按字段位置从单据头或分录取值，子分录字段不取值
	 * 
	 * @param bill
	 *            单据
	 * @param entry
	 *            分录
	 * @return 字段值
	 */
	public Object getValue(DynamicObject bill, DynamicObject entry) {
		int loc = getKeyloc();
		if (LOC_HEAD == loc) {
			return bill == null ? null : bill.get(billFieldKey);
		} else if (LOC_ENTRY == loc) {
			return entry == null ? null : entry.get(billFieldKey);
		}
		// Subentry fields always return null here.
		return null;
	}
}
