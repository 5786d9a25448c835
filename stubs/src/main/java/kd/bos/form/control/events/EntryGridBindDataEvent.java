// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public EntryGridBindDataEvent(Object source) {
		super(source);
	}
}
