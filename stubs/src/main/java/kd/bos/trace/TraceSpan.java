// Stand-in for the host platform: a tracing span (does nothing but close).
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

	/**
	 * The type and name are dropped, so no span data is ever kept, unlike the host's tracing,
	 * which records spans.
	 */
	public TraceSpan(String type, String name) {
	}

	@Override
	public void close() {
	}
}
