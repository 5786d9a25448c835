// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/**
 * A control of a form view, known by its key. Buttons and fields raise click to their click
 * listeners; toolbars raise item clicks to their item click listeners.
 */
public class Control {

	protected String key;
	protected IFormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();
	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener)) {
			itemClickListeners.add(listener);
		}
	}

	public List<ItemClickListener> getItemClickListeners() {
		return itemClickListeners;
	}

	/** Prints a state change of this control as the page would show it. */
	protected void show(String what) {
		String form = view == null || view.getFormShowParameter() == null ? "" : "[" + view.getFormShowParameter().getFormId() + "] ";
		System.out.println("  " + form + what);
	}
}
