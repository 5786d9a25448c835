/*
 * Joins strings without failing on null: a null array or a null element adds nothing, so
 * append("a", null, "b") gives "ab" and append() gives an empty string.
 */
package kd.scmc.ism.common.utils;

/**
 * 组织间结算字符串工具
 */
public class IsmStringUtils {

	private IsmStringUtils() {
	}

	/**
	 * 按顺序拼接字符串，null 按空串处理
	 *
	 * @param strs 待拼接的字符串
	 * @return 拼接结果
	 */
	public static String append(String... strs) {
		StringBuilder sb = new StringBuilder();
		if (strs != null) {
			for (String str : strs) {
				if (str != null) {
					sb.append(str);
				}
			}
		}
		return sb.toString();
	}
}
