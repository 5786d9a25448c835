package kd.scmc.ism.business.helper.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scmc.ism.business.helper.BizConfigHelper;

/**
 * F7选择常用过滤条件
 */
public class CommonF7SelectFilterHelper {

	private CommonF7SelectFilterHelper() {
	}

	/**
	 * 单据对象（bos_billmainentity）过滤：仅可选择已配置内部交易结算判断的单据
	 * 
	 * @return 过滤条件，无配置时查询不到数据
	 */
	public static QFilter getSettleJudgeBillTypeFilter() {
		Set<DynamicObject> bills = BizConfigHelper.getEnableSettleJudgeBillObjs();
		Set<Object> billIds = new HashSet<>(bills.size());
		for (DynamicObject bill : bills) {
			if (bill != null) {
				billIds.add(bill.getPkValue());
			}
		}
		if (billIds.isEmpty()) {
			return CommonFilterHelper.getEmptyFilter();
		}
		return new QFilter("id", "in", billIds);
	}
}
