// Stand-in for the host platform: a business event as delivered to an event plug-in.
package kd.bos.bec.model;

public class KDBizEvent {

	private final String source;

	public KDBizEvent(String source) {
		this.source = source;
	}

	/** The event's payload (JSON). */
	public String getSource() {
		return source;
	}
}
