// Stand-in for the host platform: the parameters handed to an eventual-consistency service.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : String.valueOf(value);
	}
}
