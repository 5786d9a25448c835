/*
 * Holds a destination entity, a source entity and a type string fixed at construction, with
 * getters only, as the query input for fetching conversion arguments.
 */
package kd.scmc.ism.business.billgenerate.args;

/**
 * 获取转换参数-查询参数
 */
public class GetConvertsArgs {
	private String destEntity;
	private String srcEntity;
	private String type;

	public GetConvertsArgs(String destEntity, String srcEntity, String type) {
		super();
		this.destEntity = destEntity;
		this.srcEntity = srcEntity;
		this.type = type;
	}

	public String getDestEntity() {
		return destEntity;
	}

	public String getSrcEntity() {
		return srcEntity;
	}

	public String getType() {
		return type;
	}
}
