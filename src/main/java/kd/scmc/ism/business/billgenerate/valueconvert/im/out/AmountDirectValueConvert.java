/*
 * Carries amount-related values (currency and exchange-rate header fields, and price, tax,
 * discount and amount entry fields) from the source bill onto the generated bill, reusing the
 * field map of the recalculating amount converter it extends. The header list is filtered against
 * the source and destination entities and applied to each bill, and entry fields go through
 * convertEntriesWithGroup.
 */
package kd.scmc.ism.business.billgenerate.valueconvert.im.out;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.ism.business.billgenerate.args.ConvertBillArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertEntriesArgs;
import kd.scmc.ism.business.billgenerate.args.ValueConvertHeadsArgs;
import kd.scmc.ism.business.billgenerate.entity.FieldPropertyResult;
import kd.scmc.ism.business.billgenerate.valueconvert.im.inner.AmountRecalValueConvert;
import kd.scmc.ism.lang.ModelLang;

/**
 * @description im_向外供货直接转换取值_金额值转换
 */
public class AmountDirectValueConvert extends AmountRecalValueConvert {

	/**
	 * Overrides the inherited answer with a fixed false.
	 */
	@Override
	public Boolean defaultSet() {
		return false;
	}

	@Override
	public boolean isOnType(String type) {
		return "2".equals(type);
	}

	// 表头精度字段
	private static final String[] HEAD_AMOUNT_FIELDS = new String[] { "currency", "exchangerate", "exratetable",
			"exratedate", "quotation", "settlescurrency", "settlecurrency" };
	// 分录金额字段
	private static final String[] ENTRY_AMOUNT_FIELDS = new String[] { "price", "taxrate", "taxamount", "curtaxamount",
			"priceandtax", "discountrate", "discountamount", "amount", "curamount", "amountandtax", "curamountandtax",
			"taxrateid", "actualprice", "actualtaxprice", "curdeductibleamt", "intercostamt", "deductiblerate" };

	/**
	 * The source fields to load are exactly the inherited convert-field map, so every converted
	 * field is also read from the source.
	 */
	@Override
	public Map<String, Set<String>> prepareSrcFields() {
		return getConvertFields();
	}

	@Override
	public void convertHeads(ValueConvertHeadsArgs args) {
		String srcEntity = args.getSrcEntity();
		String destEntity = args.getDestEntity();

		// The valid-field list is computed once per call and shared by every bill in the batch.
		List<FieldPropertyResult> validHeadFields = filterValidFields(srcEntity, destEntity, HEAD_AMOUNT_FIELDS);

		List<ConvertBillArgs> billArgsList = args.getBillArgsList();
		for (ConvertBillArgs billArg : billArgsList) {
			setValuesByKeys(billArg.getSrcObj(), validHeadFields, billArg);
		}
	}

	@Override
	protected void convertBillEntryEntries(ValueConvertEntriesArgs args) {
		convertEntriesWithGroup(args, ENTRY_AMOUNT_FIELDS);

	}

	@Override
	public String description() {
		return ModelLang.vcAmountDirectDesc();
	}

}
