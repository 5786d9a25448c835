package kd.scmc.ism.model.core.settle;

import kd.scmc.ism.common.result.SettleOperResult;

/**
 * 结算处理环节
 */
public interface ISettleOper {

	/**
	 * 对拆分后的单据执行本环节
	 * 
	 * @param spo
	 *            结算单据拆分结果
	 * @return 本环节的结果
	 */
	public SettleOperResult doSettleOper(SettleOperSplitter spo);
}
