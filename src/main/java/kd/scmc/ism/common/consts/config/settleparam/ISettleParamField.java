package kd.scmc.ism.common.consts.config.settleparam;

/**
 * 结算参数页签字段
 * <p>
 * The settle parameter form (ism_settleparam) keeps every row in the "datainfo" entry, marked by
 * "columntype". Each tab (common, supplier, demand) edits its rows in an entry of its own, whose
 * field keys this interface names.
 */
public interface ISettleParamField {

	/**
	 * 页签分录标识
	 */
	String entryKey();

	/**
	 * 写入 datainfo 分录 columntype 的值
	 */
	String columnTypeValue();

	/**
	 * 目标字段名称
	 */
	String targetFieldName();

	/**
	 * 目标字段标识
	 */
	String targetFieldKey();

	/**
	 * 取值方式："e" 固定值，"c" 条件
	 */
	String valueType();

	/**
	 * 常量值
	 */
	String constantsKey();

	/**
	 * 常量值全文，标识为 constantsKey() + "_tag"
	 */
	String constantsTagKey();

	/**
	 * 常量描述
	 */
	String constantsDescKey();

	/**
	 * 选取目标字段回调标识
	 */
	String tagFieldNameCB();

	/**
	 * 录入常量回调标识
	 */
	String constantsCB();
}
