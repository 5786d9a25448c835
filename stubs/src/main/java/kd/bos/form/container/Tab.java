// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

	private String currentTab;

	public void activeTab(String tabPageKey) {
		// Unlike the platform's Tab, which switches the page to that tab, this stub only stores
		// the key.
		this.currentTab = tabPageKey;
	}
}
