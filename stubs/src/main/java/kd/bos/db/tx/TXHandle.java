// Stand-in for the host platform: a transaction scope (plain: the in-memory store applies at once). When the
// scope ends, the eventual-consistency services registered inside it run (commit) or are dropped (rollback).
package kd.bos.db.tx;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class TXHandle implements AutoCloseable {

	private final int ecMark = ECGlobalSession.mark();

	private boolean rollback;

	/** Nothing to undo: the in-memory store has no rollback; only the scope's EC services are dropped. */
	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		ECGlobalSession.endScope(ecMark, !rollback);
	}
}
