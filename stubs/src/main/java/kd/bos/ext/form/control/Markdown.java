// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		if (text != null && !text.isEmpty()) {
			show("markdown " + key + ": " + text);
		}
	}
}
