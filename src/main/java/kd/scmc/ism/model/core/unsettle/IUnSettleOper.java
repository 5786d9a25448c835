package kd.scmc.ism.model.core.unsettle;

import kd.scmc.ism.common.result.SettleOperResult;

/**
 * 反结算处理环节
 */
public interface IUnSettleOper {

	/**
	 * 对拆分后的源单执行本环节
	 * 
	 * @param spo
	 *            反结算拆分结果
	 * @return 本环节的结果
	 */
	public SettleOperResult doSettleOper(UnSettleOperSplitter spo);
}
