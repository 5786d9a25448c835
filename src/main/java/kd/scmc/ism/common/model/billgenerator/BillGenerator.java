/*
 * The base class for bill generators. A subclass implements generateBill, and init() records the
 * source and target bill type numbers from a generation plan entry.
 */
package kd.scmc.ism.common.model.billgenerator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.args.GenerateBillArgs;
import kd.scmc.ism.common.model.args.GenerateResult;

/**
 * 单据生成器：按生单方案分录（源单类型 -> 目标单类型）生成目标单据
 * <p>
 * 实现类须有公共无参构造器，由 GeneratorFactory 创建并初始化
 * </p>
 */
public abstract class BillGenerator {

	private String sourceBillType;

	private String targetBillType;

	/**
	 * 生成单据
	 *
	 * @param service 服务上下文
	 * @param args 生成参数
	 * @return 生成结果
	 */
	public abstract GenerateResult generateBill(ISMServiceContext service, GenerateBillArgs args);

	/**
	 * 按生单方案分录初始化源单类型和目标单类型
	 *
	 * @param planEntry 生单方案分录（ism_botpconfig.botpconfig）
	 */
	public void init(DynamicObject planEntry) {
		// Either type may be missing on the entry, and the matching getter then returns null.
		DynamicObject sourceType = planEntry.getDynamicObject("sourcebilltype");
		DynamicObject targetType = planEntry.getDynamicObject("targetbilltype");
		this.sourceBillType = sourceType == null ? null : sourceType.getString("number");
		this.targetBillType = targetType == null ? null : targetType.getString("number");
	}

	public String getSourceBillType() {
		return sourceBillType;
	}

	public String getTargetBillType() {
		return targetBillType;
	}
}
