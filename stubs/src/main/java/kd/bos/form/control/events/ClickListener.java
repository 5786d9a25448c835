// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

	default void click(EventObject evt) {
	}
}
