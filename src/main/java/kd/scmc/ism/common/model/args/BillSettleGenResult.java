/*
 * Collects the generated supplier/demand pairs and outer bills in the order they were added.
 * combine() appends one result to another so the results of several plans can be merged into one.
 */
package kd.scmc.ism.common.model.args;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ism.model.bill.impl.CoupleSettleBillsModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;

/**
 * 一个关联方案（或一张单据的全部关联方案）生成的结算单：供需配对和外部单据，按生成顺序保存
 */
public class BillSettleGenResult {

	private List<CoupleSettleBillsModel> cpModels = new ArrayList<>(16);

	private List<SettleBillModel> toOutBillModels = new ArrayList<>(4);

	/**
	 * 添加供需配对，未生成（null）时忽略
	 */
	public void addCpModel(CoupleSettleBillsModel cpModel) {
		if (cpModel != null) {
			cpModels.add(cpModel);
		}
	}

	/**
	 * 添加外部单据，未生成（null）时忽略
	 */
	public void addToOutModel(SettleBillModel toOutBill) {
		if (toOutBill != null) {
			toOutBillModels.add(toOutBill);
		}
	}

	/**
	 * 合并另一结果，追加在当前结果之后
	 */
	public void combine(BillSettleGenResult other) {
		// A null argument is ignored. Otherwise the other result's entries follow this one's and
		// keep their own order.
		if (other == null) {
			return;
		}
		cpModels.addAll(other.cpModels);
		toOutBillModels.addAll(other.toOutBillModels);
	}

	/**
	 * Returns the live list, so a caller's changes alter this result.
	 */
	public List<CoupleSettleBillsModel> getCpModels() {
		return cpModels;
	}

	public List<SettleBillModel> getToOutBillModel() {
		return toOutBillModels;
	}
}
