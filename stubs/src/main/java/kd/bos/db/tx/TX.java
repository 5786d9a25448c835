// Stand-in for the host platform: opens transaction scopes.
package kd.bos.db.tx;

public final class TX {

	private TX() {
	}

	public static TXHandle requiresNew() {
		return new TXHandle();
	}

	public static TXHandle requiresNew(String name) {
		return new TXHandle();
	}
}
