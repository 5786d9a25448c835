// Stand-in for the host platform: a business event as delivered to an event plug-in.
package kd.bos.bec.model;

public class KDBizEvent {

	private final long eventId;
	private final String eventNumber;
	private final String source;

	public KDBizEvent(long eventId, String eventNumber, String source) {
		this.eventId = eventId;
		this.eventNumber = eventNumber;
		this.source = source;
	}

	public long getEventId() {
		return eventId;
	}

	public String getEventNumber() {
		return eventNumber;
	}

	/** The event's payload (JSON). */
	public String getSource() {
		return source;
	}
}
