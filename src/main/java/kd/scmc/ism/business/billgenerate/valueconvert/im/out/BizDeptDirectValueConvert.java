/*
 * Copies business department, operator group and operator from the source header onto generated
 * purchase-in and sales-out bills, and only the department onto material requisition outbound
 * bills. getConvertFields and convertHeads branch on the same three destination entities, so the
 * declared field map matches the fields actually written. Any other destination is skipped.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.out;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.entity.FieldPropertyResult;
import kd.scmc.ism.business.billgenerate.valueconvert.im.ImPreinValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * @description im_向外供货直接转换取值_业务部门值转换 供应链
 */
public class BizDeptDirectValueConvert extends ImPreinValueConvert {

	private static final String[] HEAD_FIELDS = new String[] { "bizdept", "bizoperatorgroup", "bizoperator" };

	private static final String[] MATERIALREQOUT_HEAD_FIELDS = new String[] { "bizdept" };

	@Override
	public Map<String, Set<String>> getConvertFields() {

		// Purchase-in and sales-out share one set instance, so a change made through either map
		// entry shows in both.
		Map<String, Set<String>> fieldMap = new HashMap<>();

		Set<String> headFields = new HashSet<>();
		headFields.addAll(Arrays.asList(HEAD_FIELDS));

		fieldMap.put("im_purinbill", headFields);
		fieldMap.put("im_saloutbill", headFields);

		Set<String> materialreqoutFields = new HashSet<>();
		materialreqoutFields.add(MATERIALREQOUT_HEAD_FIELDS[0]);

		fieldMap.put("im_materialreqoutbill", materialreqoutFields);

		return fieldMap;

	}

	@Override
	public Map<String, Set<String>> prepareSrcFields() {
		return getConvertFields();
	}

	@Override
	public void convertHeads(ValueConvertHeadsArgs args) {

		String srcEntity = args.getSrcEntity();
		String destEntity = args.getDestEntity();
		List<ConvertBillArgs> groupArgs = args.getBillArgsList();

		String[] headFields;
		if ("im_purinbill".equals(destEntity) || "im_saloutbill".equals(destEntity)) {
			headFields = HEAD_FIELDS;
		} else if ("im_materialreqoutbill".equals(destEntity)) {
			headFields = MATERIALREQOUT_HEAD_FIELDS;
		} else {
			// Any other destination leaves the header untouched.
			return;
		}

		// For example, with destination im_materialreqoutbill only "bizdept" reaches the filter,
		// so the operator fields are not written by this method.
		List<FieldPropertyResult> validHeadFields = filterValidFields(srcEntity, destEntity, headFields);
		for (ConvertBillArgs billArg : groupArgs) {
			setValuesByKeys(billArg.getSrcObj(), validHeadFields, billArg);
		}

	}

	@Override
	public String description() {
		return ModelLang.vcBizDeptDirectDesc();
	}

}
