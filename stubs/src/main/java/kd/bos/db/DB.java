// Stand-in for the host platform: ids and the project's own SQL statements, applied to the in-memory store
// (table t_xxx names an entity by its schema "table", column fxxx names field xxx).
package kd.bos.db;

import java.util.List;

import kd.bos.stub.Sql;
import kd.bos.stub.Store;

public final class DB {

	private DB() {
	}

	public static long genLongId(String name) {
		return Store.newId();
	}

	public static long[] genLongIds(String name, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = Store.newId();
		}
		return ids;
	}

	public static long genGlobalLongId() {
		return Store.newId();
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		Sql.execute(sql, params);
		return true;
	}

	public static boolean execute(DBRoute route, SqlBuilder sql) {
		return execute(route, sql.getSql(), sql.getParams());
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		int[] counts = new int[params.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = Sql.execute(sql, params.get(i));
		}
		return counts;
	}
}
