package kd.scmc.ism.common.consts.config.settleparam;

/**
 * 结算参数-需求单位页签字段
 */
public class DemandParamField implements ISettleParamField {

	private static final DemandParamField INSTANCE = new DemandParamField();

	//需求单位分录
	private static final String ENTRY = "dementry";
	//datainfo 分录 columntype 取值
	private static final String COLUMN_TYPE = "dem";
	//目标字段名称
	private static final String TARGET_FIELD_NAME = "demtargetfieldname";
	//目标字段标识
	private static final String TARGET_FIELD_KEY = "demtargetfieldkey";
	//取值方式
	private static final String VALUE_TYPE = "demvaluetype";
	//常量值
	private static final String CONSTANTS = "demconstants";
	//常量值全文
	private static final String CONSTANTS_TAG = CONSTANTS + "_tag";
	//常量描述
	private static final String CONSTANTS_DESC = "demconstantsdesc";
	//选取目标字段回调
	private static final String TAG_FIELD_NAME_CB = "demtagfieldnamecb";
	//录入常量回调
	private static final String CONSTANTS_CB = "demconstantscb";

	private DemandParamField() {
	}

	public static DemandParamField getInstance() {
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
