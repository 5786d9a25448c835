// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form;

/**
 * Names the plug-in (and action) that receives closedCallBack when a shown form closes.
 */
public class CloseCallBack {

	private Object plugin;
	private String className;
	private String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.className = plugin == null ? null : plugin.getClass().getName();
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
