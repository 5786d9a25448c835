// Stand-in for the host platform: one file of a bill's attachment panel.
package kd.bos.entity.botp.runtime;

public class AttachmentItemInfo {

	private final String name;
	private final String url;

	public AttachmentItemInfo(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
