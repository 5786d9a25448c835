// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form;

/**
 * Names the plug-in that receives confirmCallBack when a confirm box is answered.
 */
public class ConfirmCallBackListener {

	private final String callBackId;
	private final Object plugin;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
