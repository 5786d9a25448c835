/*
 * Carries settlement and delivery fields from the source bill onto generated purchase-in or
 * sales-out bills. Purchase-in gets payment condition, settlement type and business org, plus
 * supplier contact and lot fields. Sales-out gets settlement type, receipt condition and business
 * org, plus delivery and receiving fields. The destination entity picks the header and entry
 * arrays in both convertHeads and convertBillEntryEntries, and any other destination is left
 * unchanged by both. prepareSrcFields reuses the convert map, so every listed field is loaded from
 * the source.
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
 * @description im_向外供货直接转换取值_其他供货方式取值转换 供应链
 */
public class OutDirectValueConvert extends ImPreinValueConvert {

	@Override
	public boolean isOnType(String type) {
		return "2".equals(type);
	}

	private static final String[] PURIN_HEAD_FIELDS = new String[] { "paycondition", "settletype", "bizorg" };
	private static final String[] PURIN_ENTRY_FIELDS = new String[] { "provideraddress", "providerlinkman", "suplot" };

	private static final String[] SALOUT_HEAD_FIELDS = new String[] { "settletype", "reccondition", "bizorg" };
	private static final String[] SALOUT_ENTRY_FIELDS = new String[] { "deliveryway", "reclinkman", "deliveryaddress",
			"receiveaddress", "recdimension" };

	private static final String[] MATREQOUT_HEAD_FIELDS = new String[] { "bizorg" };

	@Override
	public Map<String, Set<String>> getConvertFields() {

		// Each set merges header and entry names because the map is keyed by destination bill, not
		// by level.
		Map<String, Set<String>> fixFieldMap = new HashMap<>();

		Set<String> purinFields = new HashSet<>(Arrays.asList(PURIN_HEAD_FIELDS));
		purinFields.addAll(Arrays.asList(PURIN_ENTRY_FIELDS));
		fixFieldMap.put("im_purinbill", purinFields);

		Set<String> saloutFields = new HashSet<>(Arrays.asList(SALOUT_HEAD_FIELDS));
		saloutFields.addAll(Arrays.asList(SALOUT_ENTRY_FIELDS));
		fixFieldMap.put("im_saloutbill", saloutFields);

		return fixFieldMap;

	}

	@Override
	public Map<String, Set<String>> prepareSrcFields() {
		return getConvertFields();
	}

	@Override
	public void convertHeads(ValueConvertHeadsArgs args) {
		String srcEntity = args.getSrcEntity();
		String destEntity = args.getDestEntity();

		String[] headFields;
		if ("im_purinbill".equals(destEntity)) {
			headFields = PURIN_HEAD_FIELDS;
		} else if ("im_saloutbill".equals(destEntity)) {
			headFields = SALOUT_HEAD_FIELDS;
		} else {
			return;
		}

		// Filtered once per call, and the same result is applied to each bill in the batch.
		List<FieldPropertyResult> validHeadFields = filterValidFields(srcEntity, destEntity, headFields);

		List<ConvertBillArgs> billArgsList = args.getBillArgsList();
		for (ConvertBillArgs billArg : billArgsList) {
			setValuesByKeys(billArg.getSrcObj(), validHeadFields, billArg);
		}

	}

	@Override
	protected void convertBillEntryEntries(ValueConvertEntriesArgs args) {
		String destEntity = args.getDestEntity();

		// With no else branch, a destination other than these two gets no entry values from this
		// converter.
		if ("im_purinbill".equals(destEntity)) {
			convertEntriesWithGroup(args, PURIN_ENTRY_FIELDS);
		} else if ("im_saloutbill".equals(destEntity)) {
			convertEntriesWithGroup(args, SALOUT_ENTRY_FIELDS);
		}
	}

	@Override
	public String description() {
		return ModelLang.vcOutDirectDesc();
	}
}
