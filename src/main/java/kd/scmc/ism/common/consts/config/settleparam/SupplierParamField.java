/*
 * A singleton field set for the supplier tab. Its "sup" prefix gives keys such as supentry and
 * suptargetfieldkey.
 */
package kd.scmc.ism.common.consts.config.settleparam;

/**
 * 结算参数-供应商页签字段
 */
public class SupplierParamField extends AbstractSettleParamField {

	private static final SupplierParamField INSTANCE = new SupplierParamField();

	private SupplierParamField() {
		super("sup");
	}

	public static SupplierParamField getInstance() {
		return INSTANCE;
	}
}
