// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.control;

public class Label extends Control {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		// This stub prints the new text to standard output, while the platform updates the label
		// on the page.
		show("label " + key + ": " + text);
	}
}
