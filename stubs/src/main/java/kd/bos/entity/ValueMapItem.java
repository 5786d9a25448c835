// Stand-in for the host platform: one item of a combo field (value and its display name).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

	private String value;
	private LocaleString name;

	/**
	 * This stub drops imageKey, while the platform's item keeps it for getImageKey.
	 */
	public ValueMapItem(String imageKey, String value, LocaleString name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public LocaleString getName() {
		return name;
	}
}
