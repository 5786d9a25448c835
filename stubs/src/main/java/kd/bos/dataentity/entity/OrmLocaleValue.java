// Stand-in for the host platform: the multi-language value kept by a multi-language field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

	private static final long serialVersionUID = 1L;

	public OrmLocaleValue() {
	}

	public OrmLocaleValue(String value) {
		super(value);
	}
}
