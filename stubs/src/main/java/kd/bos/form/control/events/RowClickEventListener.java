// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.control.events;

public interface RowClickEventListener {

	default void entryRowClick(RowClickEvent evt) {
	}
}
