// Stand-in for the host platform: a transaction scope (plain: the in-memory store applies at once).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	/** Nothing to undo: the in-memory store has no rollback. */
	public void markRollback() {
	}

	@Override
	public void close() {
	}
}
