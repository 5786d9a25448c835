package kd.scmc.ism.common.consts.config.settleparam;

/**
 * 结算参数-供应商页签字段
 */
public class SupplierParamField implements ISettleParamField {

	private static final SupplierParamField INSTANCE = new SupplierParamField();

	//供应商分录
	private static final String ENTRY = "supentry";
	//datainfo 分录 columntype 取值
	private static final String COLUMN_TYPE = "sup";
	//目标字段名称
	private static final String TARGET_FIELD_NAME = "suptargetfieldname";
	//目标字段标识
	private static final String TARGET_FIELD_KEY = "suptargetfieldkey";
	//取值方式
	private static final String VALUE_TYPE = "supvaluetype";
	//常量值
	private static final String CONSTANTS = "supconstants";
	//常量值全文
	private static final String CONSTANTS_TAG = CONSTANTS + "_tag";
	//常量描述
	private static final String CONSTANTS_DESC = "supconstantsdesc";
	//选取目标字段回调
	private static final String TAG_FIELD_NAME_CB = "suptagfieldnamecb";
	//录入常量回调
	private static final String CONSTANTS_CB = "supconstantscb";

	private SupplierParamField() {
	}

	public static SupplierParamField getInstance() {
		return INSTANCE;
	}

	@Override
	public String entryKey() {
		return ENTRY;
	}

	@Override
	public String columnTypeValue() {
		return COLUMN_TYPE;
	}

	@Override
	public String targetFieldName() {
		return TARGET_FIELD_NAME;
	}

	@Override
	public String targetFieldKey() {
		return TARGET_FIELD_KEY;
	}

	@Override
	public String valueType() {
		return VALUE_TYPE;
	}

	@Override
	public String constantsKey() {
		return CONSTANTS;
	}

	@Override
	public String constantsTagKey() {
		return CONSTANTS_TAG;
	}

	@Override
	public String constantsDescKey() {
		return CONSTANTS_DESC;
	}

	@Override
	public String tagFieldNameCB() {
		return TAG_FIELD_NAME_CB;
	}

	@Override
	public String constantsCB() {
		return CONSTANTS_CB;
	}
}
