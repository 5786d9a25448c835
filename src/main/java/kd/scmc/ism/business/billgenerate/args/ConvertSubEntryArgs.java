/*
 * Sub-entry conversion argument linking source and target extended entry rows to their owning
 * ConvertEntryArgs; org ids resolve up the chain sub-entry to entry to bill, while fail reasons
 * are discarded.
 */
package kd.scmc.ism.business.billgenerate.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <div>
 * 单据转换单据分录扩展参数
 * </div>
 * <div>
 * 用于描述生成过程中扩展单据分录之间的身份识别。
 * </div>
 * <div>
 * 提供所属单据分录信息，用于描述生成过程中扩展单据分录中引用单据分录的身份识别
 * </div>
 */
public class ConvertSubEntryArgs extends AbstractConvetArgs {
	// 所属单据分录
	private ConvertEntryArgs entryArgs;

	public ConvertSubEntryArgs(DynamicObject srcObj, DynamicObject destObj, long srcObjId, long id) {
		super(srcObj, destObj, srcObjId, id);
	}

	// 获取源单据主组织id
	public long getSrcObjOrgId() {
		// Needs setEntryArgs, and that entry's setBillArgs, done first, since each level
		// dereferences without a null check.
		return entryArgs.getSrcObjOrgId();
	}

	// 获取目标单据主组织id
	public long getDestObjOrgId() {
		return entryArgs.getDestObjOrgId();
	}

	// 不记录失败原因
	public void addFailReason(String reason) {
	}

	// 获取所属源单据分录
	public ConvertEntryArgs getEntryArgs() {
		return entryArgs;
	}

	// 设置所属源单据分录
	public void setEntryArgs(ConvertEntryArgs entryArgs) {
		this.entryArgs = entryArgs;
	}
}
