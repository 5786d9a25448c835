/*
 * Copies supplier fields onto purchase receipts and customer fields onto sales issues, choosing
 * the field set by the destination entity name. getConvertFields builds a map from each
 * destination entity to its head and entry field names, and prepareSrcFields returns that same
 * map. convertHeads runs the head fields through filterValidFields for the source and destination
 * pair, then sets them on each bill argument from its source object. convertBillEntryEntries
 * passes the entry fields to the parent's grouped entry conversion, and the converter applies only
 * to type "2".
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.out;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.entity.FieldPropertyResult;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * <pre>
 * 直运销售出库 和 直运采购入库 供应商客户的赋值不同
 * </pre>
 */
public class SupCustDirectValueConvert extends ImPreinValueConvert {

	@Override
	public Boolean defaultSet() {
		return Boolean.FALSE;
	}

	@Override
	public boolean isOnType(String type) {
		// Only the code "2" matches; any other code, null included, gives false because the
		// literal is the receiver of equals.
		return "2".equals(type);
	}

	/** 直运采购入库对应字段 */
	private static final String[] PURIN_SUPPLIER_HEAD_FIELDS = new String[] { "supplier" };
	/**
	 * Entry-level fields for the purchase receipt; convertBillEntryEntries passes the whole array,
	 * while getConvertFields merges it with the single head field.
	 */
	private static final String[] PURIN_SUPPLIER_ENTRY_FIELDS = new String[] { "providersupplier", "invoicesupplier",
			"receivesupplier" };

	/** 直运销售出库对应字段 */
	private static final String[] SALOUT_CUSTOMER_HEAD_FIELDS = new String[] { "customer" };
	private static final String[] SALOUT_CUSTOMER_ENTRY_FIELDS = new String[] { "reccustomer", "settlecustomer",
			"payingcustomer" };

	/**
	 * <pre>
	 * 两种模式取得字段列表不同；根据单据类型取得对应列表返回
	 * </pre>
	 */
	@Override
	public Map<String, Set<String>> prepareSrcFields() {
		return getConvertFields();
	}

	@Override
	public Map<String, Set<String>> getConvertFields() {
		// A new map is built on each call, so callers can change it without touching the constant
		// arrays. Example: the im_purinbill key maps to four names, supplier plus the three entry
		// supplier fields.
		Map<String, Set<String>> fixFieldMap = new HashMap<>();
		Set<String> purinFields = new HashSet<>();
		// Only index 0 is added, so each head array contributes exactly its one name.
		purinFields.add(PURIN_SUPPLIER_HEAD_FIELDS[0]);
		purinFields.addAll(Arrays.asList(PURIN_SUPPLIER_ENTRY_FIELDS));
		fixFieldMap.put("im_purinbill", purinFields);
		Set<String> saloutFields = new HashSet<>();
		saloutFields.add(SALOUT_CUSTOMER_HEAD_FIELDS[0]);
		saloutFields.addAll(Arrays.asList(SALOUT_CUSTOMER_ENTRY_FIELDS));
		fixFieldMap.put("im_saloutbill", saloutFields);
		return fixFieldMap;
	}

	@Override
	public void convertHeads(ValueConvertHeadsArgs args) {
		String srcEntity = args.getSrcEntity();
		String destEntity = args.getDestEntity();
		String headFields[];
		// The destination entity picks the head fields, and any other destination returns before a
		// value is set.
		if ("im_purinbill".equals(destEntity)) {
			headFields = PURIN_SUPPLIER_HEAD_FIELDS;
		} else if ("im_saloutbill".equals(destEntity)) {
			headFields = SALOUT_CUSTOMER_HEAD_FIELDS;
		} else {
			return;
		}
		List<FieldPropertyResult> validHeadFields = filterValidFields(srcEntity, destEntity, headFields);
		List<ConvertBillArgs> billArgsList = args.getBillArgsList();
		// The same filtered field list serves every bill in the batch, and each bill reads from
		// its own source object.
		for (ConvertBillArgs billArg : billArgsList) {
			setValuesByKeys(billArg.getSrcObj(), validHeadFields, billArg);
		}
	}

	@Override
	protected void convertBillEntryEntries(ValueConvertEntriesArgs args) {
		String destEntity = args.getDestEntity();
		// A destination matching neither name leaves the entries untouched.
		if ("im_purinbill".equals(destEntity)) {
			convertEntriesWithGroup(args, PURIN_SUPPLIER_ENTRY_FIELDS);
		} else if ("im_saloutbill".equals(destEntity)) {
			convertEntriesWithGroup(args, SALOUT_CUSTOMER_ENTRY_FIELDS);
		}
	}

	@Override
	public String description() {
		return ModelLang.vcSupCustDirectDesc();
	}

}
