// Stand-in for the host platform: resource texts; a text is its own first argument, with the
// arguments filled into its {0}, {1}, ... placeholders.
package kd.bos.dataentity.resource;

public final class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		String result = text;
		for (int i = 0; args != null && i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}
}
