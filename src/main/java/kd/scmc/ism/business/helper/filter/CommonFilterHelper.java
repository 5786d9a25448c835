/*
 * Shared filters: a fresh enabled-only filter on each call, its array form, and a filter that
 * matches no rows.
 */
package kd.scmc.ism.business.helper.filter;

import kd.bos.orm.query.QFilter;

/**
 * 常用过滤条件
 */
public class CommonFilterHelper {

	private CommonFilterHelper() {
	}

	/**
	 * 可用数据（已启用）的过滤条件
	 * <p>
	 * 每次返回新的对象，调用方可以继续追加条件
	 * </p>
	 * 
	 * @return 过滤条件
	 */
	public static QFilter getAllFilter() {
		return new QFilter("enable", "=", Boolean.TRUE);
	}

	/**
	 * 可用数据（已启用）的过滤条件数组
	 * 
	 * @return 过滤条件数组
	 */
	public static QFilter[] getAllFilters() {
		return getAllFilter().toArray();
	}

	/**
	 * 查询不到任何数据的过滤条件
	 * 
	 * @return 过滤条件
	 */
	public static QFilter getEmptyFilter() {
		// Matches no rows as long as no record has the id -1.
		return new QFilter("id", "=", -1L);
	}
}
