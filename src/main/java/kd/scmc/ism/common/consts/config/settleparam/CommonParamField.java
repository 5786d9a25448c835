/*
 * A singleton field set for the common tab. Its "com" prefix gives keys such as comentry and
 * comvaluetype.
 */
package kd.scmc.ism.common.consts.config.settleparam;

/**
 * 结算参数-公共页签字段
 */
public class CommonParamField extends AbstractSettleParamField {

	private static final CommonParamField INSTANCE = new CommonParamField();

	private CommonParamField() {
		super("com");
	}

	public static CommonParamField getInstance() {
		return INSTANCE;
	}
}
