// Stand-in for the host platform: an eventual-consistency session. Registered services are kept and run
// after the caller's work is done: when the transaction scope they were registered in commits (TXHandle.close),
// or, registered outside any scope, when the host (the runner) calls runRegistered() after the step.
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

	/**
	 * Only the session name is kept in this stub, and the route and propagation are ignored, while
	 * the platform session opens on the given route with the given propagation.
	 */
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

	/** Host side: the number of services registered so far; a transaction scope notes it when it opens. */
	public static int mark() {
		synchronized (REGISTERED) {
			return REGISTERED.size();
		}
	}

	/**
	 * Host side: a transaction scope ends. The services registered inside it (since its mark) run after a commit,
	 * as the host runs them once the transaction is committed, and are dropped on a rollback. A failing service
	 * is logged: it does not undo the committed transaction.
	 */
	public static void endScope(int mark, boolean commit) {
		List<Object[]> calls;
		synchronized (REGISTERED) {
			if (mark >= REGISTERED.size()) {
				return;
			}
			List<Object[]> scoped = REGISTERED.subList(mark, REGISTERED.size());
			calls = new ArrayList<>(scoped);
			scoped.clear();
		}
		if (!commit) {
			return;
		}
		try {
			run(calls);
		} catch (RuntimeException e) {
			System.err.println("EC service failed after commit: " + e);
			e.printStackTrace();
		}
	}

	/** Host side: runs the registered services in order (through their execute method) and forgets them. */
	public static List<Object> runRegistered() {
		List<Object[]> calls;
		synchronized (REGISTERED) {
			calls = new ArrayList<>(REGISTERED);
			REGISTERED.clear();
		}
		return run(calls);
	}

	private static List<Object> run(List<Object[]> calls) {
		List<Object> results = new ArrayList<>(calls.size());
		for (Object[] call : calls) {
			results.add(DispatchServiceHelper.invokeBizService((String) call[0], (String) call[1], (String) call[2],
					"execute", call[3], call[4]));
		}
		return results;
	}
}
