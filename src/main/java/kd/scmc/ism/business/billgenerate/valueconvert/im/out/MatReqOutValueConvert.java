/*
 * Prepares material requisition outbound bills generated from other outbound bills. The business
 * organisation and requesting user are carried from the source header, and the fields in
 * ENTRY_ZERO_FIELDS are reset to zero on each destination entry. getConvertFields declares the
 * full header and entry field set for the destination, while prepareSrcFields asks only for the
 * carried header fields, since those are the only values read from the source. Entry zeroing needs
 * no source value, so it works from the destination entity alone.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.out;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ConvertEntryArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.entity.FieldPropertyResult;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * @Description 其他出库生成领料出库值转换
 */
public class MatReqOutValueConvert extends ImPreinValueConvert {

	@Override
	public boolean isOnType(String type) {
		return "2".equals(type);
	}

	// 需要填充的表头字段
	private static final String[] HEAD_CARRY_FIELDS = new String[] { "bizorg", "requser" };
	// 需要清空的表头字段
	private static final String[] HEAD_NULL_FIELDS = new String[] { "costcenterorg" };
	// 需要改写为零的表体行字段
	private static final String[] ENTRY_ZERO_FIELDS = new String[] { "purchasedamount", "remainpuramount" };
	// 需要改写为null的表体字段
	private static final String[] ENTRY_NULL_FIELDS = new String[] { "isrework", "product", "productnum" };

	@Override
	public Map<String, Set<String>> getConvertFields() {

		Map<String, Set<String>> fieldMap = new HashMap<>();

		Set<String> fields = new HashSet<String>();
		Collections.addAll(fields, HEAD_CARRY_FIELDS);
		Collections.addAll(fields, HEAD_NULL_FIELDS);
		Collections.addAll(fields, ENTRY_ZERO_FIELDS);
		Collections.addAll(fields, ENTRY_NULL_FIELDS);

		fieldMap.put("im_materialreqoutbill", fields);

		return fieldMap;
	}

	@Override
	public Map<String, Set<String>> prepareSrcFields() {

		// Only the two carried header fields are requested from the source; the zeroed entry
		// fields need no source value.
		Map<String, Set<String>> srcFieldMap = new HashMap<>();
		Set<String> srcFields = new HashSet<String>();
		Collections.addAll(srcFields, HEAD_CARRY_FIELDS);
		srcFieldMap.put("im_materialreqoutbill", srcFields);

		return srcFieldMap;
	}

	@Override
	public void convertHeads(ValueConvertHeadsArgs args) {
		String srcEntity = args.getSrcEntity();
		String destEntity = args.getDestEntity();
		List<ConvertBillArgs> billArgsList = args.getBillArgsList();

		// Header carry is filtered against both entities, unlike the entry step below, which looks
		// only at the destination.
		List<FieldPropertyResult> carryFields = filterValidFields(srcEntity, destEntity, HEAD_CARRY_FIELDS);

		for (ConvertBillArgs billArg : billArgsList) {
			setValuesByKeys(billArg.getSrcObj(), carryFields, billArg);
		}
	}

	@Override
	protected void convertBillEntryEntries(ValueConvertEntriesArgs args) {
		String destEntity = args.getDestEntity();

		// Resolved once per call against the destination entity, then reused for every entry row.
		List<IDataEntityProperty> zeroFields = filterValidFields(destEntity, ENTRY_ZERO_FIELDS);
		List<ConvertEntryArgs> entryArgsList = args.getEntryArgsList();

		for (ConvertEntryArgs arg : entryArgsList) {
			DynamicObject destObjEntry = arg.getDestObj();
			// 将置零的字段设置为0
			for (IDataEntityProperty field : zeroFields) {
				// Overwrites whatever value the entry row holds; for example, a purchased amount
				// of 5 becomes 0 on every entry in the args.
				field.setValueFast(destObjEntry, BigDecimal.ZERO);
			}
		}
	}

	@Override
	public String description() {
		return ModelLang.matReqOutValueConvertDesc();
	}

}
