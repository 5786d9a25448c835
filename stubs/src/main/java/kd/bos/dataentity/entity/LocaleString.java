// Stand-in for the host platform: a text with one value per language (here one value).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public String getLocaleValue() {
		return get(DEFAULT);
	}

	public void setLocaleValue(String value) {
		put(DEFAULT, value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
