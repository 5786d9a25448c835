/*
 * Holds final references pairing a model field with the match object's dimension field, its full
 * path, the group-match flag and the group standard. ModelMatchCfg builds one from each config
 * row.
 */
package kd.scmc.ism.model.mapcfg.fieldinfo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配字段信息：匹配对象（如价格规则分录）上的维度字段与结算模型（ism_billmapcfg）字段的对应
 */
public class MatchFieldInfo {

	/**
	 * 结算模型字段，例如 material
	 */
	private final String modelKey;

	/**
	 * 匹配对象分录上的维度字段，例如 materialgroup
	 */
	private final String matchDimKey;

	/**
	 * 维度字段在匹配对象上的全路径，例如 entryentity.materialgroup
	 */
	private final String matchDimSrcKey;

	/**
	 * 是否按分组匹配：维度为分组（如物料分组），模型字段为分组下的数据（如物料）
	 */
	private final boolean groupMatch;

	/**
	 * 分组关系（分组标准）
	 */
	private final DynamicObject groupRelation;

	/**
	 * Stores the arguments as given without checks; ModelMatchCfg has already skipped rows with an
	 * empty model key or dimension key.
	 */
	public MatchFieldInfo(String modelKey, String matchDimKey, String matchDimSrcKey, boolean groupMatch,
			DynamicObject groupRelation) {
		this.modelKey = modelKey;
		this.matchDimKey = matchDimKey;
		this.matchDimSrcKey = matchDimSrcKey;
		this.groupMatch = groupMatch;
		this.groupRelation = groupRelation;
	}

	public String getModelKey() {
		return modelKey;
	}

	public String getMatchDimKey() {
		return matchDimKey;
	}

	public String getMatchDimSrcKey() {
		return matchDimSrcKey;
	}

	public boolean isGroupMatch() {
		return groupMatch;
	}

	public DynamicObject getGroupRelation() {
		return groupRelation;
	}
}
