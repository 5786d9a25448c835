// Stand-in for the host platform: opens tracing spans.
package kd.bos.trace;

public final class Tracer {

	private Tracer() {
	}

	/**
	 * Each call gives a new span that records nothing, whatever type and name are passed.
	 */
	public static TraceSpan create(String type, String name) {
		return new TraceSpan(type, name);
	}
}
