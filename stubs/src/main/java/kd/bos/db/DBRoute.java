// Stand-in for the host platform: names a database route (one in-memory store serves all).
package kd.bos.db;

public class DBRoute {

	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

}
