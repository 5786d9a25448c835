/*
 * Entry-level conversion argument linking one source entry to its target entry and to the owning
 * ConvertBillArgs, from which it takes org ids and to which it sends fail reasons.
 */
package kd.scmc.ism.business.billgenerate.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <div>
 * 单据转换单据分录参数
 * </div>
 * <div>
 * 用于描述生成过程中单据分录之间的身份识别。
 * </div>
 * <div>
 * 提供所属单据信息，用于描述生成过程中单据分录中引用单据的身份识别
 * </div>
 */
public class ConvertEntryArgs extends AbstractConvetArgs {
	// 所属单据
	private ConvertBillArgs billArgs;

	public ConvertEntryArgs(DynamicObject srcObj, DynamicObject destObj, long srcObjId, long id) {
		super(srcObj, destObj, srcObjId, id);
	}

	// 获取源单据主组织id
	public long getSrcObjOrgId() {
		// Dereferences billArgs without a check, so setBillArgs must run before either org getter.
		return billArgs.getSrcObjOrgId();
	}

	// 获取目标单据主组织id
	public long getDestObjOrgId() {
		return billArgs.getDestObjOrgId();
	}

	// 获取所属源单据
	public ConvertBillArgs getBillArgs() {
		return billArgs;
	}

	// 设置所属源单据
	public void setBillArgs(ConvertBillArgs billArgs) {
		this.billArgs = billArgs;
	}

	// 添加失败信息，记录到所属单据
	public void addFailReason(String reason) {
		// With no owner set, the reason is silently dropped.
		if (billArgs != null) {
			billArgs.addFailReason(reason);
		}
	}
}
