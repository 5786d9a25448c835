/*
 * A singleton field set for the demand tab. Its "dem" prefix gives keys such as dementry and
 * demconstants.
 */
package kd.scmc.ism.common.consts.config.settleparam;

/**
 * 结算参数-需求单位页签字段
 */
public class DemandParamField extends AbstractSettleParamField {

	private static final DemandParamField INSTANCE = new DemandParamField();

	private DemandParamField() {
		super("dem");
	}

	public static DemandParamField getInstance() {
		return INSTANCE;
	}
}
