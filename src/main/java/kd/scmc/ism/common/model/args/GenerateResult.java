/*
 * The outcome of one bill generation. It holds either a built settle bill model or a failure
 * reason, along with the bill type, conversion rule id and business flow set afterwards by the
 * caller.
 */
package kd.scmc.ism.common.model.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.mapcfg.SettleBillMapCfg;

/**
 * 单据生成结果：生成的结算单模型，或失败原因
 * <p>
 * 记录了失败原因的结果即为失败，即使已带有单据
 * </p>
 */
public class GenerateResult {

	private SettleBillModel bill;

	private String failReason;

	private String billType;

	private String botpid;

	private DynamicObject bizFlow;

	private GenerateResult() {
	}

	/**
	 * 成功结果：按映射配置构建生成单据的模型
	 *
	 * @param bill 生成的单据
	 * @param mapCfg 结算单据映射配置
	 */
	public static GenerateResult createSuccessResult(DynamicObject bill, SettleBillMapCfg mapCfg) {
		GenerateResult result = new GenerateResult();
		result.bill = SettleBillModel.build(bill, mapCfg);
		return result;
	}

	/**
	 * 失败结果
	 *
	 * @param failReason 失败原因
	 */
	public static GenerateResult createFailResult(String failReason) {
		GenerateResult result = new GenerateResult();
		result.failReason = failReason;
		return result;
	}

	public boolean isSuccess() {
		// Both checks are needed: a failure result never has a bill, and setFailReason can turn a
		// built result into a failure while the bill is kept.
		return bill != null && StringUtils.isEmpty(failReason);
	}

	public SettleBillModel getBill() {
		return bill;
	}

	public String getFailReason() {
		return failReason;
	}

	/**
	 * 记录失败原因，结果随之变为失败
	 */
	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getBotpid() {
		return botpid;
	}

	public void setBotpid(String botpid) {
		this.botpid = botpid;
	}

	public DynamicObject getBizFlow() {
		return bizFlow;
	}

	public void setBizFlow(DynamicObject bizFlow) {
		this.bizFlow = bizFlow;
	}
}
