// Stand-in for the host platform: queries flat rows (keyed by the selected paths or aliases) from the
// in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemDataSet;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public final class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return Query.rows(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return Query.rows(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top) {
		return Query.rows(entityName, selectFields, filters, orderBys, top);
	}

	/**
	 * algoKey is dropped in this stub; on the platform it only labels the query for tracing, so
	 * the rows returned do not depend on it.
	 */
	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return Query.rows(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = Query.rows(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Store.find(entityName, filters).isEmpty();
	}

	/**
	 * algoKey is not passed on here; on the platform it only labels the query for tracing and does
	 * not change the rows returned.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return MemDataSet.query(entityName, selectFields, filters, orderBys, null);
	}
}
