// Stand-in for the host platform: an eventual-consistency session. Registered services are kept and run
// after the caller's work is done, when the host (the runner) calls runRegistered().
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECGlobalSession {

	private static final List<Object[]> REGISTERED = new ArrayList<>();

	private static String name;

	private static boolean async;

	public static void begin(String sessionName, DBRoute route, Propagation propagation) {
		name = sessionName;
	}

	public static void register(String cloudId, String appId, String serviceName, Object param,
			Object businessParam, String remark) {
		synchronized (REGISTERED) {
			REGISTERED.add(new Object[] { cloudId, appId, serviceName, param, businessParam });
		}
	}

	public static void setAsync(boolean isAsync) {
		async = isAsync;
	}

	public static boolean isAsync() {
		return async;
	}

	public static String getName() {
		return name;
	}

	/** Host side: runs the registered services in order (through their execute method) and forgets them. */
	public static List<Object> runRegistered() {
		List<Object[]> calls;
		synchronized (REGISTERED) {
			calls = new ArrayList<>(REGISTERED);
			REGISTERED.clear();
		}
		List<Object> results = new ArrayList<>(calls.size());
		for (Object[] call : calls) {
			results.add(DispatchServiceHelper.invokeBizService((String) call[0], (String) call[1], (String) call[2],
					"execute", call[3], call[4]));
		}
		return results;
	}
}
