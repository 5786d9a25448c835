// Stand-in for the host platform: a numbering rule of an entity (a bos_coderule record in the store).
package kd.bos.coderule.api;

public class CodeRuleInfo {

	private final Object id;
	private final String prefix;
	private final int serialLength;

	public CodeRuleInfo(Object id, String prefix, int serialLength) {
		this.id = id;
		this.prefix = prefix;
		this.serialLength = serialLength;
	}

	public Object getId() {
		return id;
	}

	public String getPrefix() {
		return prefix;
	}

	public int getSerialLength() {
		return serialLength;
	}
}
