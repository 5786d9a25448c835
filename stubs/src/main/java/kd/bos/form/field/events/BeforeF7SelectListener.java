// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent event);
}
