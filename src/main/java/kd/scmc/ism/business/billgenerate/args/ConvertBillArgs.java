/*
 * Header-level conversion argument tying one source bill object to its target bill object, plus
 * what generation steps need for that bill: entity keys, main org ids for both sides, settle
 * relation data, per-entry lists of ConvertEntryArgs and collected fail reasons. Entry arguments
 * forward org lookups and fail reasons to the ConvertBillArgs they point to, so failures for a
 * bill gather here. Fields not set by the constructor stay null, zero or empty until their setters
 * or add methods run.
 */
package kd.scmc.ism.business.billgenerate.args;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.utils.CommonUtils;
import kd.scmc.ism.model.relation.RelationEntryModel;

/**
 * <div>
 * 单据转换单据头参数
 * </div>
 * <div>
 * 用于描述生成过程中单据头之间的身份识别。
 * </div>
 * <div>
 * 提供单据信息，用于描述生成过程中单据中引用单据体的身份识别
 * </div>
 * <div>
 * 提供单据相关设置属性，用于记录生成过程所需调用参数
 * </div>
 */
public class ConvertBillArgs extends AbstractConvetArgs {
	// 源单据标识
	private String srcEntity;
	// 目标单据标识
	private String destEntity;
	// 单据分录参数映射
	private Map<String, List<ConvertEntryArgs>> entryArgsMap = new HashMap<>(16);
	// 源单据主组织id
	private long srcMainOrgId;
	// 目标单据主组织id
	private long destMainOrgId;
	// 结算关系主储存对象
	private DynamicObject settleRelation;
	// 结算关系明细分录数据
	private RelationEntryModel settleRelationDetail;
	// 失败原因
	private Set<String> failReasons = new LinkedHashSet<>(4);

	public ConvertBillArgs(DynamicObject srcObj, DynamicObject destObj, long srcObjId, long id) {
		super(srcObj, destObj, srcObjId, id);
	}

	// 获取源单据标识
	public String getSrcEntity() {
		return srcEntity;
	}

	// 设置源单据标识
	public void setSrcEntity(String srcEntity) {
		this.srcEntity = srcEntity;
	}

	// 获取目标单据标识
	public String getDestEntity() {
		return destEntity;
	}

	// 设置目标单据标识
	public void setDestEntity(String destEntity) {
		this.destEntity = destEntity;
	}

	// 添加单据分录创建参数列表
	public void addEntryArgs(String entryName, Collection<ConvertEntryArgs> entryArgs) {
		// Adds all entryArgs to the list returned for entryName; it does not set each entry's
		// billArgs, so callers must call setBillArgs themselves or the entries' org getters will
		// fail.
		CommonUtils.mapGetListValue(entryArgsMap, entryName).addAll(entryArgs);
	}

	// 获取单据分录创建参数列表映射
	public Map<String, List<ConvertEntryArgs>> getEntryArgsMap() {
		// Returns the live map, so changes made through it alter this object.
		return entryArgsMap;
	}

	// 获取关系主储存对象
	public DynamicObject getSettleRelation() {
		return settleRelation;
	}

	// 设置关系主储存对象
	public void setSettleRelation(DynamicObject settleRelation) {
		this.settleRelation = settleRelation;
	}

	// 获取关系明细分录对象
	public RelationEntryModel getSettleRelationDetail() {
		return settleRelationDetail;
	}

	// 设置关系明细分录对象
	public void setSettleRelationDetail(RelationEntryModel settleRelationDetail) {
		this.settleRelationDetail = settleRelationDetail;
	}

	// 添加失败信息
	@Override
	public void addFailReason(String reason) {
		// A LinkedHashSet drops duplicates and keeps first-seen order: adding "A", "B", "A" leaves
		// [A, B].
		failReasons.add(reason);
	}

	// 获取失败信息
	public Set<String> getFailReasons() {
		// Live set; SettleBillConvertArgs.isSuccess treats any entry here as a failure.
		return failReasons;
	}

	@Override
	public long getDestObjOrgId() {
		// Returns 0 until setDestMainOrgId has been called.
		return destMainOrgId;
	}

	@Override
	public long getSrcObjOrgId() {
		return srcMainOrgId;
	}

	public void setSrcMainOrgId(long srcMainOrgId) {
		this.srcMainOrgId = srcMainOrgId;
	}

	public void setDestMainOrgId(long destMainOrgId) {
		this.destMainOrgId = destMainOrgId;
	}
}
