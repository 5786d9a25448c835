/*
 * Static helpers for reading, writing and classifying platform dynamic objects such as bills and
 * base data. Field paths are dotted strings of the form field or entry.field. getValue reads the
 * first entry row, getPropValue follows references, getMultiFieldDynamicObjects gathers referenced
 * objects across all rows, and getItemClasstype builds such a path for an item-class property.
 * Other helpers group bills by entity name, fill in ids for a bill and its entry rows, take
 * numbers from the coding rule service and map material sub-entities to their master material.
 */
package kd.scmc.ism.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scmc.ism.model.mapcfg.fieldinfo.BillFieldInfo;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DynamicObjectUtil {
	/**
	 * Returns true as soon as one non-null argument has an entity other than bos_org; nulls are
	 * skipped, so no arguments or all nulls give false.
	 */
	public static boolean checkIsNotOrg(DynamicObject... objs) {
	    for (DynamicObject obj : objs) {
			if ((obj != null) && !"bos_org".equals(obj.getDataEntityType().getName())) {
				return true;
			}
		}
		return false;
	}

	public static DynamicObject buildObject(String entity, Object id) {
		// Only id is set on the new object; no other field is read from storage here.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		return obj;
	}

	public static String[] parseMultiSelectText(String text) {
		if (StringUtils.isEmpty(text)) {
			return new String[0];
		}
		// Splitting ",a,,b," gives "", "a", "", "b", because String.split drops trailing empties,
		// and the blank pieces are then removed, leaving a and b; kept pieces are not trimmed.
		String[] split = text.split(",");
		List<String> values = new ArrayList<String>(split.length);
		for (String value : split) {
			if (!StringUtils.isBlank(value)) {
				values.add(value);
			}
		}
		return values.toArray(new String[values.size()]);
	}

	public static String getLastKey(String key) {
		if (StringUtils.isEmpty(key)) {
			return key;
		}
		// The dot is escaped because split takes a regular expression; "entry.material" returns
		// "material", and a key without a dot comes back as it is.
		String[] splitKey = key.split("\\.");
		if (splitKey.length > 1) {
			return splitKey[splitKey.length - 1];
		}
		return key;
	}

	public static Object getValue(DynamicObject obj, String key) {
		String[] strs = key.split("\\.");
		// A plain key reads the field directly. An entry.field key reads only the first row of
		// that entry, and an empty entry or a path of three or more parts gives null.
		if (strs.length == 1) {
			return obj.get(key);
		} else if (strs.length == 2) {
			DynamicObjectCollection entryentity = obj.getDynamicObjectCollection(strs[0]);
			if (entryentity.size() > 0) {
				return entryentity.get(0).get(strs[1]);
			}
			return null;
		}
		return null;
	}

	public static Object getPropValue(DynamicObject obj, String key) {
		String[] sp = key.split("\\.");
		Object value = null;
		// Each part after the first is read from the object found so far, so every intermediate
		// value must be a DynamicObject; a null midway ends the walk and returns null.
		for (int i = 0; i < sp.length; i++) {
			if (i == 0) {
				value = obj.get(sp[i]);
			} else {
				if (value == null) {
					return value;
				}
				value = ((DynamicObject) value).get(sp[i]);
			}
		}
		// A multilingual value is replaced by its getLocaleValue result, so callers receive that
		// value instead of the OrmLocaleValue wrapper.
		if (value instanceof OrmLocaleValue) {
			value = ((OrmLocaleValue) value).getLocaleValue();
		}
		return value;
	}

	public static void setValue(DynamicObject obj, String key, Object value) {
		// An empty key returns without calling set.
		if (StringUtils.isEmpty(key)) {
			return;
		}
		obj.set(key, value);
	}

	public static Map<String, List<DynamicObject>> getMultiFieldDynamicObjects(DynamicObject obj, String... keys) {
		Map<String, List<DynamicObject>> result = new HashMap<String, List<DynamicObject>>(keys.length);
		Map<String, List<String>> entrykeys = new HashMap<String, List<String>>(keys.length);
		for (String key : keys) {
			if (StringUtils.isEmpty(key)) {
				continue;
			}

			// Every non-empty key gets a list up front, so a key whose field is empty, or a path
			// of three or more parts, maps to an empty list instead of being absent.
			List<DynamicObject> values = new ArrayList<DynamicObject>();
			result.put(key, values);

			String[] strs = key.split("\\.");
			if (strs.length == 1) {
				DynamicObject value = obj.getDynamicObject(key);
				if (value != null) {
					values.add(obj.getDynamicObject(key));
				}
				continue;
			}
			// Fields of the same entry are grouped so that each entry collection is scanned only
			// once below; for example, keys e.a and e.b give e -> [a, b].
			if (strs.length == 2) {
				String entryKey = strs[0];
				List<String> entryFieldKeys = entrykeys.get(entryKey);
				if (entryFieldKeys == null) {
					entryFieldKeys = new ArrayList<String>();
					entrykeys.put(entryKey, entryFieldKeys);
				}
				entryFieldKeys.add(strs[1]);
			}
		}
		// With no entry keys there is no collection to scan, and the single-level results are
		// complete.
		if (entrykeys.isEmpty()) {
			return result;
		}
		for (Map.Entry<String, List<String>> entryKey : entrykeys.entrySet()) {
			String key = entryKey.getKey();
			List<String> fieldkeys = entryKey.getValue();
			Map<String, List<DynamicObject>> entryDynamicObjects = getEntryDynamicObjects(obj, key, fieldkeys);
			// putAll replaces the empty placeholder lists with the filled ones, and a key with no
			// value in any row keeps its placeholder.
			result.putAll(entryDynamicObjects);
		}
		return result;
	}

	private static Map<String, List<DynamicObject>> getEntryDynamicObjects(DynamicObject obj, String entryKey,
			List<String> fieldkeys) {
		Map<String, List<DynamicObject>> result = new HashMap<String, List<DynamicObject>>(fieldkeys.size());
		DynamicObjectCollection collections = obj.getDynamicObjectCollection(entryKey);
		// Rows are visited in order, so each list follows row order. Rows with a null reference
		// are skipped, and a key with no values is left out of this map.
		for (DynamicObject entryObj : collections) {
			for (String entryFieldkey : fieldkeys) {
				String mapKey = entryKey + '.' + entryFieldkey;
				DynamicObject value = entryObj.getDynamicObject(entryFieldkey);
				if (value == null) {
					continue;
				}

				List<DynamicObject> list = result.get(mapKey);
				if (list == null) {
					list = new ArrayList<DynamicObject>(collections.size());
					result.put(mapKey, list);
				}
				list.add(value);
			}
		}
		return result;
	}

	public static Set<Long> getDynamicObjectIds(Collection<DynamicObject> objs) {
		return getDynaObjsValue(objs, "id", Long.class);
	}

	/**
	 * The LinkedHashSet keeps first-seen order and drops repeats. Null input gives an empty set
	 * and null elements are skipped. The class argument only fixes the generic type, and each
	 * field value is cast without conversion.
	 */
	public static <T> Set<T> getDynaObjsValue(Collection<DynamicObject> objs, String fieldKey, Class<T> clazz) {
		Set<T> result = new LinkedHashSet<T>(16);
		if (objs == null) {
			return result;
		}
		for (DynamicObject obj : objs) {
			if (obj != null) {
				T id = (T) obj.get(fieldKey);
				result.add(id);
			}
		}
		return result;
	}

	public static Map<String, List<DynamicObject>> splitListByBillType(Collection<DynamicObject> bills) {
		Map<String, List<DynamicObject>> relationBills = new HashMap<>(1 << 2);
		// Groups by entity name and keeps input order inside each group; for example, two bills of
		// one entity and one of another give two keys with lists of two and one.
		for (DynamicObject singleBill : bills) {
			String billType = singleBill.getDataEntityType().getName();
			if (!relationBills.containsKey(billType)) {
				List<DynamicObject> list = new LinkedList<>();
				relationBills.put(billType, list);
			}
			relationBills.get(billType).add(singleBill);
		}
		return relationBills;
	}

	@SdkDeprecated
	public static String getCodeNumber(DynamicObject obj) {
		// With no coding rule for the entity, an empty string is returned instead of a number.
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(obj.getDataEntityType().getName(), obj, null);
		if (codeRuleInfo != null) {
			return CodeRuleServiceHelper.getNumber(codeRuleInfo, obj);
		}
		return "";
	}

	public static String[] batchGetCodeNumber(DynamicObject obj, int count) {
		return batchGetCodeNumber(obj, null, count);
	}

	public static String[] batchGetCodeNumber(DynamicObject obj, String orgid, int count) {
		// The rule lookup runs with null, while orgid goes only to the batch call. Without a rule
		// this returns null rather than an empty array, unlike getCodeNumber's empty string.
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(obj.getDataEntityType().getName(), obj, null);
		if (codeRuleInfo != null) {
			return CodeRuleServiceHelper.getBatchNumber(obj.getDataEntityType().getName(), obj, orgid, count);
		}
		return null;
	}

	public static DynamicObject setBillId(DynamicObject bill, String entrykey) {
		// An id of 0 means the bill has none yet, so one is generated from the alias of its type;
		// an id already set is kept.
		long billId = bill.getLong("id");
		if (billId == 0) {
			DynamicObjectType billtype = bill.getDynamicObjectType();
			long id = DB.genLongId(billtype.getAlias());
			bill.set("id", id);
		}

		DynamicObjectCollection billentries = bill.getDynamicObjectCollection(entrykey);
		DynamicObjectType entryType = billentries.getDynamicObjectType();
		// One id per row is generated in a single call and indexed by row position. Only rows
		// whose id is 0 take theirs, so existing row ids stay. entrykey must name an entry
		// collection of the bill.
		long[] genLongIds = DB.genLongIds(entryType.getAlias(), billentries.size());
		for (int i = 0; i < billentries.size(); i++) {
			DynamicObject entry = billentries.get(i);
			long entryId = entry.getLong("id");
			if (entryId == 0) {
				entry.set("id", genLongIds[i]);
			}
		}
		return bill;
	}

	public static Long getPkValue(DynamicObject obj) {
		// A null object gives 0, which CommonUtils.idIsNull treats as no id.
		if (obj == null) {
			return 0L;
		}
		return obj.getLong("id");
	}

	public static String getName(DynamicObject obj) {
		if (obj == null) {
			return "";
		}
		return obj.getString("name");
	}

	public static Long getMaterialMasterId(DynamicObject materialObj) {
		// The id is read from the master material, so a sub-entity and its master give the same
		// id.
		DynamicObject masterObject = getMaterialMasterObject(materialObj);
		return masterObject.getLong("id");
	}

	public static boolean isCtrlStratgy(String entity) {
		// The material sub-entities count, and so do the three base data entities listed below.
		if (isMaterialStrategy(entity)) {
			return true;
		}
		switch (entity) {
		case "bd_material":
		case "bd_supplier":
		case "bd_customer":
			return true;
		default:
			return false;
		}
	}
	
	public static boolean isMaterialStrategy(String entity) {
		// These five names match the cases in getMaterialMasterObject, so both lists have to
		// change together.
		switch (entity) {
		case "bd_materialinventoryinfo":
		case "bd_materialpurchaseinfo":
		case "bd_materialsalinfo":
		case "bd_materialmftinfo":
		case "bd_inspect_cfg":
			return true;
		default:
			return false;
		}
	}

	public static DynamicObject getMaterialMasterObject(DynamicObject valObj) {
		String materialEntity = valObj.getDataEntityType().getName();
		// Sub-entities reach their material through masterid; any other entity, including the
		// material itself, is returned unchanged.
		switch (materialEntity) {
		case "bd_materialinventoryinfo":
		case "bd_materialpurchaseinfo":
		case "bd_materialsalinfo":
		case "bd_materialmftinfo":
		case "bd_inspect_cfg":
			return valObj.getDynamicObject("masterid");
		default:
			return valObj;
		}
	}

	public static Set<String> getItemClassType(IDataEntityProperty... properties) {
		Set<String> keys = new HashSet<>(1 << 1);
		// Collects the property name and, for an item-class property, the name of the property
		// that holds its type, so one call returns every key that field needs.
		for (IDataEntityProperty property : properties) {
			keys.add(property.getName());
			if (property instanceof ItemClassProp) {
				keys.add(((ItemClassProp) property).getTypePropName());
			}
		}
		return keys;
	}

	public static String getItemClasstype(IDataEntityProperty property) {
		// For a field inside an entry, the type key is prefixed with the entry name, giving
		// entry.typeProp in the dotted form that getValue and getPropValue read. A header field
		// gives the bare type property name, and any other property gives null.
		if (property instanceof ItemClassProp) {
			IDataEntityType parent = property.getParent();
			if (parent instanceof EntryType) {
				return String.format("%s.%s", parent.getName(), ((ItemClassProp) property).getTypePropName());
			} else {
				return ((ItemClassProp) property).getTypePropName();
			}
		}
		return null;
	}

	public static DynamicObject getObject(DynamicObject bill, DynamicObject entry, BillFieldInfo fieldInfo) {
		// A missing field mapping gives null; otherwise the value that BillFieldInfo reads from
		// the bill and row is cast to DynamicObject.
		if (fieldInfo == null) {
			return null;
		}
		return (DynamicObject) fieldInfo.getValue(bill, entry);
	}
}
