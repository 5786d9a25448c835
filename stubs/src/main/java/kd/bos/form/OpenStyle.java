// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form;

public class OpenStyle {

	private ShowType showType = ShowType.MainNewTabPage;

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
