/*
 * Builds every field key of a settle-parameter tab by joining the tab prefix to a fixed suffix, so
 * each tab subclass supplies only its prefix. The prefix is also the value returned by
 * columnTypeValue().
 */
package kd.scmc.ism.common.consts.config.settleparam;

/**
 * 结算参数页签字段：各页签字段标识为页签前缀（即 columntype 取值）加字段名
 */
public abstract class AbstractSettleParamField implements ISettleParamField {

	private final String prefix;

	protected AbstractSettleParamField(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String entryKey() {
		return prefix + "entry";
	}

	@Override
	public String columnTypeValue() {
		return prefix;
	}

	@Override
	public String targetFieldName() {
		return prefix + "targetfieldname";
	}

	@Override
	public String targetFieldKey() {
		return prefix + "targetfieldkey";
	}

	@Override
	public String valueType() {
		return prefix + "valuetype";
	}

	@Override
	public String constantsKey() {
		return prefix + "constants";
	}

	@Override
	public String constantsTagKey() {
		// Derived from constantsKey(), so the prefix "com" gives "comconstants_tag".
		return constantsKey() + "_tag";
	}

	@Override
	public String constantsDescKey() {
		return prefix + "constantsdesc";
	}

	@Override
	public String tagFieldNameCB() {
		return prefix + "tagfieldnamecb";
	}

	@Override
	public String constantsCB() {
		return prefix + "constantscb";
	}
}
