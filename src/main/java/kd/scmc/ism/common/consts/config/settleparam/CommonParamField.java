package kd.scmc.ism.common.consts.config.settleparam;

/**
 * 结算参数-公共页签字段
 */
public class CommonParamField implements ISettleParamField {

	private static final CommonParamField INSTANCE = new CommonParamField();

	//公共分录
	private static final String ENTRY = "comentry";
	//datainfo 分录 columntype 取值
	private static final String COLUMN_TYPE = "com";
	//目标字段名称
	private static final String TARGET_FIELD_NAME = "comtargetfieldname";
	//目标字段标识
	private static final String TARGET_FIELD_KEY = "comtargetfieldkey";
	//取值方式
	private static final String VALUE_TYPE = "comvaluetype";
	//常量值
	private static final String CONSTANTS = "comconstants";
	//常量值全文
	private static final String CONSTANTS_TAG = CONSTANTS + "_tag";
	//常量描述
	private static final String CONSTANTS_DESC = "comconstantsdesc";
	//选取目标字段回调
	private static final String TAG_FIELD_NAME_CB = "comtagfieldnamecb";
	//录入常量回调
	private static final String CONSTANTS_CB = "comconstantscb";

	private CommonParamField() {
	}

	public static CommonParamField getInstance() {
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
