// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

/**
 * A base data (F7) field: raises beforeF7Select before the selection list opens and
 * before-view-detail when a selected record is opened.
 */
public class BasedataEdit extends Control {

	private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
	private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		if (!beforeF7SelectListeners.contains(listener)) {
			beforeF7SelectListeners.add(listener);
		}
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return beforeF7SelectListeners;
	}

	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
		viewDetailListeners.add(listener);
	}

	public List<Consumer<BeforeF7ViewDetailEvent>> getBeforeF7ViewDetailListeners() {
		return viewDetailListeners;
	}
}
