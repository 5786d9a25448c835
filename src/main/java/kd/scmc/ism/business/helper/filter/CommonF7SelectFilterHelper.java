/*
 * Builds filters for F7 selection lists. One limits bill objects to those configured for
 * settlement judgment; another appends a filter to a list's existing filters.
 */
package kd.scmc.ism.business.helper.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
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
			// Null items in the configured set are skipped.
			if (bill != null) {
				billIds.add(bill.getPkValue());
			}
		}
		// With nothing configured the F7 list shows no rows, instead of every row that a missing
		// filter would allow.
		if (billIds.isEmpty()) {
			return CommonFilterHelper.getEmptyFilter();
		}
		return new QFilter("id", "in", billIds);
	}

	/**
	 * F7 列表在已有过滤条件之后追加过滤条件
	 * 
	 * @param e      F7 选择事件
	 * @param filter 追加的过滤条件
	 */
	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		// The cast requires the event's show parameter to be a list show parameter; any other type
		// throws ClassCastException.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Existing filters are copied and kept. The new filter is appended last, and the whole
		// list is set back.
		List<QFilter> filters = new ArrayList<>(showParameter.getListFilterParameter().getQFilters());
		filters.add(filter);
		showParameter.getListFilterParameter().setQFilters(filters);
	}
}
