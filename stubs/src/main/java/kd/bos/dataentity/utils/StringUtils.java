// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(Object s) {
		return s == null || s.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object s) {
		return !isBlank(s);
	}
}
