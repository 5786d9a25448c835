/*
 * An immutable filter written against a business-model field. It holds the field, the comparison
 * operator and the value.
 */
package kd.scmc.ism.common.model.entity;

/**
 * 业务模型（ism_billmapcfg）字段上的过滤条件，取数时按来源单据的字段映射转为单据上的查询条件
 */
public class ModelFilter {

	/** 业务模型字段 */
	private final String property;

	/** 比较符 */
	private final String cp;

	/** 比较值 */
	private final Object value;

	public ModelFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCp() {
		return cp;
	}

	public Object getValue() {
		return value;
	}
}
