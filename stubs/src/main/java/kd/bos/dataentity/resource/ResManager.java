// Stand-in for the host platform: resource texts; a text is its own first argument.
package kd.bos.dataentity.resource;

public final class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}
}
